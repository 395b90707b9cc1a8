package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.psi.elements.Variable;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the PHP reference graph for a global variable.
 */
public interface PhpRefGlobalVariable extends PhpRefElement {
  /**
   * Narrows the PSI type to Variable; the result may still be null.
   */
  @Override
  @Nullable
  Variable getPhpElement();
}
