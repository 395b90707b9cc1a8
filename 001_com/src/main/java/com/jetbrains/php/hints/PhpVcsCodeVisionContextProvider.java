/*
 * Decides which PHP elements get the VCS code vision hint: named classes that are neither
 * anonymous nor aliases, and functions that are not closures, fake renameable elements or
 * doc-comment methods. Clicking the hint does nothing here.
 */
package com.jetbrains.php.hints;

import com.intellij.codeInsight.hints.VcsCodeVisionLanguageContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

public final class PhpVcsCodeVisionContextProvider implements VcsCodeVisionLanguageContext {

  @Override
  public boolean isAccepted(@NotNull PsiElement element) {
    // && binds tighter than ||, so the three exclusions after Function apply only to functions; a
    // class needs only the first clause.
    return element instanceof PhpClass && !((PhpClass)element).isAnonymous() && !(element instanceof PhpClassAlias) ||
           element instanceof Function && !((Function)element).isClosure() &&
           !(element instanceof RenameableFakePsiElement) &&
           !(element instanceof PhpDocMethod);
  }

  @Override
  public void handleClick(@NotNull MouseEvent mouseEvent, @NotNull Editor editor, @NotNull PsiElement element) {
  }
}
