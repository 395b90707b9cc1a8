// Stand-in for the platform's TemplateLanguageErrorFilter: in files of a template language's view provider, a parse
// error that stands right before or after template text (tokens of the given set) is not shown: the template text
// breaks the code there.
package com.intellij.codeInsight.highlighting;

import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.TokenSet;

public abstract class TemplateLanguageErrorFilter extends HighlightErrorFilter {
  private final TokenSet myTemplateTokens;
  private final Class<? extends FileViewProvider> myProviderClass;

  private final java.util.Set<String> myLanguageIds;

  protected TemplateLanguageErrorFilter(TokenSet templateTokens, Class<? extends FileViewProvider> providerClass) {
    this(templateTokens, providerClass, new String[0]);
  }

  /** A filter only for the files of the languages named (by id), where any are named. */
  protected TemplateLanguageErrorFilter(TokenSet templateTokens, Class<? extends FileViewProvider> providerClass, String... languageIds) {
    myTemplateTokens = templateTokens;
    myProviderClass = providerClass;
    myLanguageIds = java.util.Set.of(languageIds);
  }

  @Override
  public boolean shouldHighlightErrorElement(PsiErrorElement element) {
    PsiFile file = element.getContainingFile();
    if (file == null || !myProviderClass.isInstance(file.getViewProvider())) return true;
    if (!myLanguageIds.isEmpty() && !myLanguageIds.contains(file.getLanguage().getID())) return true;
    int start = element.getTextRange().getStartOffset();
    int end = element.getTextRange().getEndOffset();
    return !isTemplateText(file, start - 1, -1) && !isTemplateText(file, end, 1);
  }

  private boolean isTemplateText(PsiFile file, int offset, int step) {
    PsiElement leaf = file.findElementAt(offset);
    while (leaf instanceof PsiWhiteSpace) {
      offset = step < 0 ? leaf.getTextRange().getStartOffset() - 1 : leaf.getTextRange().getEndOffset();
      leaf = file.findElementAt(offset);
    }
    return leaf != null && leaf.getNode() != null && myTemplateTokens.contains(leaf.getNode().getElementType());
  }
}
