/*
 * A marker tag type that adds only a filter for its instances.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpDocLangTag.
 */
public interface PhpDocLangTag extends PhpDocTag {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocLangTag;

}
