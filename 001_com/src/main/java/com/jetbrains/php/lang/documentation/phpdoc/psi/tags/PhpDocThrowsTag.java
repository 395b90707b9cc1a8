/*
 * A marker tag type holding only a filter for its instances.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpDocThrowsTag.
 */
public interface PhpDocThrowsTag extends PhpDocTag {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocThrowsTag;

}
