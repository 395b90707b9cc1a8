/*
 * Handles inlining of class constants. Only class constant elements qualify. invoke passes the
 * constant and its default value to the inherited validate step and opens the inline-constant
 * dialog for the constant and the optional reference only when that check passes.
 */
package com.jetbrains.php.refactoring.inline.constant.classScope;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl;
import com.jetbrains.php.refactoring.inline.constant.PhpInlineConstantDialog;
import com.jetbrains.php.refactoring.inline.constant.PhpInlineConstantHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInlineClassConstantHandler extends PhpInlineConstantHandler {

  @Override
  public boolean canInlineElement(PsiElement element) {
    return element instanceof ClassConstImpl;
  }

  @Override
  public void invoke(Project project, Editor editor, @NotNull PsiElement element, @Nullable PhpReference reference) {
    ClassConstImpl constant = (ClassConstImpl)element;
    // The default value is what validate checks as the constant's value. Returning early on
    // failure means no dialog is shown.
    if (!validate(project, editor, constant, constant.getDefaultValue(), reference)) return;

    PhpInlineConstantDialog dialog = new PhpInlineConstantDialog(project, constant, reference);
    dialog.show();
  }
}
