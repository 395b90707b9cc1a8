package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.psi.elements.Field;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A node of the PHP reference graph for a field or class constant.
 */
public interface PhpRefField extends PhpRefClassMember {
  /**
   * Shared zero-length array of fields.
   */
  PhpRefField[] EMPTY_FIELD_ARRAY = new PhpRefField[0];

  @Override
  @Nullable
  Field getPhpElement();

  /**
   * Fields and class constants share this node type, and this flag tells them apart.
   */
  boolean isConstant();

  boolean isForReading();

  boolean isForWriting();

  boolean isOnlyAssignedInInitializer();

  @NotNull
  Collection<PhpRefField> getDerivedFields();

  /**
   * The field of a super class that this one declares again.
   */
  @Nullable
  PhpRefField getRefMirror();
}
