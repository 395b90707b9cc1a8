package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.psi.elements.Constant;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the PHP reference graph for a constant declared outside a class.
 */
public interface PhpRefConstant extends PhpRefElement {
  /**
   * Narrows the PSI type to Constant; the result may still be null.
   */
  @Override
  @Nullable
  Constant getPhpElement();
}
