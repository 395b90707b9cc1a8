/*
 * Decides whether a parse error is highlighted in files whose template language is PHP or Smarty,
 * and always keeps errors elsewhere. It hides errors whose parent is an XML element or CSS, and
 * keeps errors whose parent is PHP. For any other error it looks at the next non-whitespace leaf
 * and hides the error when that leaf is template or PHP code sharing a parent below the file.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.highlighting.HighlightErrorFilter;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.smarty.SmartyLanguage;

import org.jetbrains.annotations.NotNull;

public final class ErrorFilter extends HighlightErrorFilter {
  @Override
  public boolean shouldHighlightErrorElement(@NotNull PsiErrorElement element) {
    // The language is read from the template-language file of the container, not from the error
    // element, so HTML or CSS errors inside a PHP file still reach the checks below.
    final PsiFile templateFile = PsiUtilCore.getTemplateLanguageFile(element.getContainingFile());
    final Language language = templateFile.getLanguage();
    if (language != PhpLanguage.INSTANCE && language != SmartyLanguage.INSTANCE) {
      return true;
    }

    PsiElement parent = element.getParent();
    if (parent instanceof XmlElement) {
      return false;
    }

    if (parent.getLanguage() == Language.findLanguageByID("CSS")) {
      return false;
    }

    return complexCheckForErrorElement(element);
  }

  private static boolean complexCheckForErrorElement(PsiErrorElement element) {
    PsiElement parent = element.getParent();
    if (parent.getLanguage() == PhpLanguage.INSTANCE) {
      return true;
    }

    // Whitespace is skipped sibling by sibling, so `next` can become null if whitespace is the
    // last child of its parent.
    PsiElement next = PsiTreeUtil.nextLeaf(element);
    while (next instanceof PsiWhiteSpace) {
      next = next.getNextSibling();
    }

    final PsiElement nextParent = next == null ? null : PsiTreeUtil.findCommonParent(next, element);
    final boolean isOuterLanguageOrPhpExpressionElement = next instanceof OuterLanguageElement || next instanceof PhpPsiElement;
    // The error is hidden only when the next element is outer-language or PHP code and shares a
    // common parent with it below the file level.
    final boolean shouldSuppressErrorElement = isOuterLanguageOrPhpExpressionElement && nextParent != null && !(nextParent instanceof PsiFile);
    return !shouldSuppressErrorElement;
  }
}
