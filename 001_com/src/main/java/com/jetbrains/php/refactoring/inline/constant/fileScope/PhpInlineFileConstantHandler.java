/*
 * Handles inlining of global constants. An element qualifies when it is a constant declaration or
 * lies inside a constant reference, but invoke acts only on declarations. For a declaration it
 * validates the declared value through the inherited check before opening the inline-constant
 * dialog with the optional reference.
 */
package com.jetbrains.php.refactoring.inline.constant.fileScope;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.refactoring.inline.constant.PhpInlineConstantDialog;
import com.jetbrains.php.refactoring.inline.constant.PhpInlineConstantHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInlineFileConstantHandler extends PhpInlineConstantHandler {

  @Override
  public boolean canInlineElement(PsiElement element) {
    if (element instanceof Constant) return true;
    // The false argument lets the element itself match as well as its ancestors, so a leaf token
    // inside a constant reference is accepted.
    PsiElement constantReference = PhpPsiUtil.getParentByCondition(element, false, psiElement -> psiElement instanceof ConstantReference);
    return constantReference != null;
  }

  @Override
  public void invoke(Project project, Editor editor, @NotNull PsiElement element, @Nullable PhpReference reference) {
    // An element accepted by canInlineElement that is not a Constant declaration falls through
    // here without validation or a dialog.
    if (element instanceof Constant constant) {
      if (!validate(project, editor, constant, constant.getValue(), reference)) return;

      PhpInlineConstantDialog dialog = new PhpInlineConstantDialog(project, constant, reference);
      dialog.show();
    }
  }
}
