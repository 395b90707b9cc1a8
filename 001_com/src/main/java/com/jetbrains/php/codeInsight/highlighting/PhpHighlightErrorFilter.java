/*
 * Filters highlighting results so that error-severity messages in PHP injected into other content
 * are dropped, except when the injected file is flagged as evaluated code. Every other highlight
 * passes through unchanged.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoFilter;
import com.intellij.codeInsight.highlighting.TemplateLanguageErrorFilter;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.lang.PhpFileViewProvider;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpHighlightErrorFilter extends TemplateLanguageErrorFilter implements HighlightInfoFilter {

  /**
   * The HTML token set and PhpFileViewProvider configure the inherited template-language error
   * filtering. The constructor is private, so no other code can create an instance directly.
   */
  private PhpHighlightErrorFilter() {
    super(TokenSet.create(PhpTokenTypes.HTML), PhpFileViewProvider.class);
  }

  @Override
  public boolean accept(@NotNull final HighlightInfo highlightInfo, @Nullable final PsiFile file) {
    // A highlight is hidden only when all four conditions hold: a file is present, its language is
    // the injectable PHP variant, the severity is exactly ERROR, and INJECTED_IN_EVAL is not TRUE,
    // where a missing flag counts as not set.
    if (file != null && file.getLanguage().is(PhpLanguage.INJECTABLE_INSTANCE) &&
        highlightInfo.getSeverity() == HighlightSeverity.ERROR && !Boolean.TRUE.equals(file.getUserData(PhpInjectionUtil.INJECTED_IN_EVAL))) {
      // errors in injected PHP code are not shown, except for code injected in eval
      return false;
    }
    return true;
  }
}
