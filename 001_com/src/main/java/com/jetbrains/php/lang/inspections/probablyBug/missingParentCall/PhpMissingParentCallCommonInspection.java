/*
 * Narrows the shared missing-parent-call check to methods whose names are not magic; the magic
 * inspection below covers those.
 */
package com.jetbrains.php.lang.inspections.probablyBug.missingParentCall;

import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;

public final class PhpMissingParentCallCommonInspection extends PhpMissingParentAbstractInspection {
  @Override
  boolean isMethodToCheck(Method m) {
    return !PhpLangUtil.isMagicMethod(m.getName());
  }
}
