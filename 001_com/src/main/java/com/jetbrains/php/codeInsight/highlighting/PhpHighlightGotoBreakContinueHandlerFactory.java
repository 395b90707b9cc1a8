/*
 * Supplies a highlight-usages handler when the element under the caret resolves to a break or
 * continue statement. The lookup is left to the companion of PhpGotoBreakContinueHandler.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.navigation.PhpGotoBreakContinueHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpHighlightGotoBreakContinueHandlerFactory extends HighlightUsagesHandlerFactoryBase {

  @Nullable
  @Override
  public HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor, @NotNull PsiFile psiFile, @NotNull PsiElement target) {
    StatementWithArgument targetElement = PhpGotoBreakContinueHandler.Companion.getBreakOrContinue(target);
    // A handler is built only for a resolved statement. For any other element this factory returns
    // null and offers no highlighting.
    return targetElement != null ? new PhpHighlightGotoBreakContinueUsagesHandler(editor, psiFile, targetElement) : null;
  }
}
