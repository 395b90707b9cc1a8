/*
 * Creates a PhpHighlightOverridingMethodsHandler when the caret is on an extends, implements or
 * use keyword. For use, the keyword must open a trait import, and the references are the
 * declarations' targets that are class references. For extends or implements, the keyword's parent
 * must be the matching list, and that list must sit directly inside a class. Every branch returns
 * null when it collects no references, so the handler only ever receives a non-empty list.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpHighlightOverridingMethodsHandlerFactory extends HighlightUsagesHandlerFactoryBase {

  @Override
  public @Nullable HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor,
                                                                           @NotNull PsiFile psiFile,
                                                                           @NotNull PsiElement target) {
    if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwEXTENDS, PhpTokenTypes.kwIMPLEMENTS, PhpTokenTypes.kwUSE)) {
      if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwUSE)) {
        PhpUseList useList = PhpUseImpl.getUseList(target);
        if (useList != null && useList.isTraitImport()) {
          // select keeps only the targets that are ClassReference instances, so declarations whose
          // target is some other element are dropped.
          List<ClassReference> traits =
            StreamEx.of(useList.getDeclarations()).map(PhpUse::getTargetReference).select(ClassReference.class).toList();
          if (!traits.isEmpty()) {
            // The cast relies on a trait use list always having its class as its parent.
            return new PhpHighlightOverridingMethodsHandler(editor, psiFile, target, (PhpClass)useList.getParent(), traits);
          }
        }
      }
      else {
        // The keyword's parent is expected to be the extends or implements list, and that list's
        // parent the class declaring it.
        PsiElement parent = target.getParent();
        PsiElement grand = parent.getParent();
        if (grand instanceof PhpClass phpClass) {
          if (parent instanceof ExtendsList) {
            // Both lists are handled alike; only the branch chosen by the list type differs.
            List<ClassReference> refs = ((ExtendsList)parent).getReferenceElements();
            if (!refs.isEmpty()) {
              return new PhpHighlightOverridingMethodsHandler(editor, psiFile, target, phpClass, refs);
            }
          }
          else if (parent instanceof ImplementsList) {
            List<ClassReference> refs = ((ImplementsList)parent).getReferenceElements();
            if (!refs.isEmpty()) {
              return new PhpHighlightOverridingMethodsHandler(editor, psiFile, target, phpClass, refs);
            }
          }
        }
      }
    }
    return null;
  }
}
