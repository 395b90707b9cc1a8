/*
 * A marker tag type that adds only a Condition matching its own instances.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpDocExpectedExceptionTag.
 */
public interface PhpDocExpectedExceptionTag extends PhpDocTag {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocExpectedExceptionTag;

}
