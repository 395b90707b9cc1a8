package com.jetbrains.php.lang.inspections.codeSmell;

import com.jetbrains.php.lang.psi.elements.PhpReference;

/**
 * Handles a reference whose name matches its declaration's only when letter case is ignored.
 */
public interface PhpCaseInsensitiveProcessor {
  /**
   * resolvedElementName is the declaration's name, which differs from the reference's name only in
   * letter case.
   */
  void process(PhpReference reference, String resolvedElementName);
}
