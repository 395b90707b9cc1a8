/*
 * Offers Emmet expansion in Smarty templates only when the caret context is a Smarty TAG_END
 * token; all other generation comes unchanged from the XML generator.
 */
package com.jetbrains.smarty.lang.template;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.generators.XmlZenCodingGeneratorImpl;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.SmartyLanguage;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;

/**
 * Generate Emmet completion in Smarty: http://emmet.io/ (ex-Zen Coding)
 */
public final class SmartyZenCodingGenerator extends XmlZenCodingGeneratorImpl {

  @Override
  public boolean isMyContext(@NotNull CustomTemplateCallback callback, boolean wrapping) {
    final PsiElement element = callback.getContext();
    // The wrapping flag is ignored, so wrapping and plain expansion share this check.
    return element.getLanguage().is(SmartyLanguage.INSTANCE) && PhpPsiUtil.isOfType(element, SmartyTokenTypes.TAG_END);
  }
}
