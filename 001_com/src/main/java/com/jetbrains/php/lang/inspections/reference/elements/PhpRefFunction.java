package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.psi.elements.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the PHP reference graph for a function (or method).
 */
public interface PhpRefFunction extends PhpRefElement {
  @Override
  @Nullable
  Function getPhpElement();

  /**
   * Never null; a function with no parameters gives an empty array.
   */
  PhpRefParameter @NotNull [] getParameters();

  boolean isClosure();

  /**
   * These setters take no argument, so they can only turn a flag on.
   */
  void setClosure();

  boolean hasBody();

  void setHasBody();

  boolean isBodyEmpty();

  void setEmptyBody();
}
