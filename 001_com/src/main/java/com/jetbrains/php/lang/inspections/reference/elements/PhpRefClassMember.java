package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A node of the PHP reference graph for a field or method of a class.
 */
public interface PhpRefClassMember extends PhpRefElement {
  /**
   * Narrows the PSI type to PhpClassMember; the result may still be null.
   */
  @Override
  @Nullable
  PhpClassMember getPhpElement();

  @Nullable
  PhpRefClass getOwnerClass();

  @NotNull
  PhpModifier getAccessModifier();

  /**
   * Text form of getAccessModifier.
   */
  @NotNull
  String getAccessModifierString();

  boolean isStatic();

  boolean isPrivate();

  boolean isAbstract();

  boolean isFinal();

  boolean wasUsedByStaticReference();

  boolean wasUsedBySelfOrParentOnly();

  /**
   * The members of the same name that the owner class declares again.
   */
  @NotNull
  Collection<PhpRefClassMember> getDuplicates();

  /**
   * Super members and derived members point in opposite directions of the inheritance graph.
   */
  @NotNull
  Collection<? extends PhpRefClassMember> getSuperMembers();

  @NotNull
  Collection<? extends PhpRefClassMember> getDerivedMembers();
}
