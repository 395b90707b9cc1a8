package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the PHP reference graph for a parameter of a function or method.
 */
public interface PhpRefParameter extends PhpRefElement {
  PhpRefParameter[] EMPTY_ARRAY = new PhpRefParameter[0];

  /**
   * Typed as PhpNamedElement, which covers the promoted-field case tested below.
   */
  @Override
  @Nullable
  PhpNamedElement getPhpElement();

  void paramReferenced(boolean forWriting);

  boolean isPromotedField();

  /**
   * The function that declares this parameter; it may be null.
   */
  @Nullable
  PhpRefFunction getRefScopeHolder();

  boolean isUsedForReading();

  boolean isUsedForWriting();

  int getIndex();
}
