/*
 * Offers import highlighting when the caret is on a use keyword that belongs to a namespace-style
 * import. Trait imports are left to the overriding-methods factory. Every other case returns null.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpHighlightImportedElementsHandlerFactory extends HighlightUsagesHandlerFactoryBase {
  @Override
  public @Nullable HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor,
                                                                           @NotNull PsiFile psiFile,
                                                                           @NotNull PsiElement target) {
    if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwUSE)) {
      // The keyword may not belong to a use list at all, so a null result ends the check here.
      PhpUseList useList = PhpUseImpl.getUseList(target);
      if (useList != null) {
        PsiElement parent = useList.getParent();
        // All three conditions must hold: the list is not a trait import, its parent is not a
        // Function, and PhpCodeInsightUtil finds a scope for use operators around the parent.
        if (!useList.isTraitImport() && !(parent instanceof Function) && PhpCodeInsightUtil.findScopeForUseOperator(parent) != null) {
          return new PhpHighlightImportedElementsHandler(editor, psiFile, target);
        }
      }
    }
    return null;
  }
}
