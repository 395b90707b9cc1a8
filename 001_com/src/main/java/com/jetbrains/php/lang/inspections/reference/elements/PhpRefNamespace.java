package com.jetbrains.php.lang.inspections.reference.elements;

import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the PHP reference graph for a namespace.
 */
public interface PhpRefNamespace extends PhpRefElement {
  /**
   * Narrows the PSI type to PhpNamespace; the result may still be null.
   */
  @Override
  @Nullable
  PhpNamespace getPhpElement();
}
