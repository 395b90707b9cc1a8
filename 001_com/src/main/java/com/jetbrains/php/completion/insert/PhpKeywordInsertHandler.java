/*
 * Adds parentheses after a completed PHP keyword, with or without a space before '(' as the file's
 * code style says. Each supported keyword maps to one common or PHP-specific spacing setting.
 * Keywords not mapped get a null delegate, so nothing is inserted. After the delegate runs, the
 * document is committed even if the delegate throws.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpKeywordInsertHandler implements InsertHandler<LookupElement> {
  /**
   * Two prebuilt parentheses handlers that differ only in the second flag, which sets the space
   * before '('.
   */
  private static final InsertHandler<LookupElement> SPACE_BEFORE = ParenthesesInsertHandler.getInstance(true, true, false, true, false);
  private static final InsertHandler<LookupElement> NO_SPACE_BEFORE = ParenthesesInsertHandler.getInstance(true, false, false, true, false);
  private final IElementType keyword;

  public PhpKeywordInsertHandler(@NotNull IElementType keyword) {
    this.keyword = keyword;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    // The handler is chosen on each insertion, so code style changes take effect without
    // rebuilding this object.
    InsertHandler<LookupElement> delegate = getInsertHandler(context.getFile());
    if (delegate != null) {
      try {
        delegate.handleInsert(context, item);
      }
      finally {
        // Committing in finally keeps the PSI in step with the edited text even when the delegate
        // fails.
        PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
      }
    }
  }

  @Nullable
  private InsertHandler<LookupElement> getInsertHandler(@NotNull PsiFile file) {
    CommonCodeStyleSettings commonSettings = CodeStyle.getLanguageSettings(file, PhpLanguage.INSTANCE);
    PhpCodeStyleSettings customSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);

    // If and elseif share one setting, as do for and foreach; function and fn use PHP closure
    // settings; use and match always get a space, as in "match (". An unmapped keyword such as
    // return yields null.
    if (keyword == PhpTokenTypes.kwIF || keyword == PhpTokenTypes.kwELSEIF) {
      return getInsertHandler(commonSettings.SPACE_BEFORE_IF_PARENTHESES);
    }
    else if (keyword == PhpTokenTypes.kwWHILE) {
      return getInsertHandler(commonSettings.SPACE_BEFORE_WHILE_PARENTHESES);
    }
    else if (keyword == PhpTokenTypes.kwFOR || keyword == PhpTokenTypes.kwFOREACH) {
      return getInsertHandler(commonSettings.SPACE_BEFORE_FOR_PARENTHESES);
    }
    else if (keyword == PhpTokenTypes.kwSWITCH) {
      return getInsertHandler(commonSettings.SPACE_BEFORE_SWITCH_PARENTHESES);
    }
    else if (keyword == PhpTokenTypes.kwCATCH) {
      return getInsertHandler(commonSettings.SPACE_BEFORE_CATCH_PARENTHESES);
    }
    else if (keyword == PhpTokenTypes.kwFUNCTION) {
      return getInsertHandler(customSettings.SPACE_BEFORE_CLOSURE_LEFT_PARENTHESIS);
    }
    else if (keyword == PhpTokenTypes.kwFN) {
      return getInsertHandler(customSettings.SPACE_BEFORE_SHORT_CLOSURE_LEFT_PARENTHESIS);
    }
    else if (keyword == PhpTokenTypes.kwUSE) {
      return getInsertHandler(true);
    }
    else if (keyword == PhpTokenTypes.kwMATCH) {
      return getInsertHandler(true);
    }

    return null;
  }

  @NotNull
  private static InsertHandler<LookupElement> getInsertHandler(boolean spaceBeforeParentheses) {
    return spaceBeforeParentheses ? SPACE_BEFORE : NO_SPACE_BEFORE;
  }

  @Override
  public String toString() {
    return "PhpKeywordInsertHandler{" +
           "keyword=" + keyword +
           '}';
  }
}
