/*
 * Enables in-editor renaming for PHP variables, PhpDoc variables, goto labels and PhpDoc template
 * parameters, but only while the editor's in-place variable rename setting is on. Each accepted
 * element is handed to a PhpVariableInplaceRenamer.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenameHandler;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenamer;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInplaceVariableRenameHandler extends VariableInplaceRenameHandler {

  @Override
  protected boolean isAvailable(@Nullable PsiElement element, @NotNull Editor editor, @NotNull PsiFile file) {
    // When the editor setting is off, this handler declines, so another rename handler can take
    // the element.
    if (!editor.getSettings().isVariableInplaceRenameEnabled()) return false;
    return element instanceof Variable || element instanceof PhpDocVariable || element instanceof PhpGotoLabel || element instanceof PhpDocTemplateParameter;
  }

  @Override
  protected @Nullable VariableInplaceRenamer createRenamer(@NotNull PsiElement elementToRename, @NotNull Editor editor) {
    // The cast requires the element to be a PsiNamedElement; an element of any other type would
    // fail here.
    return new PhpVariableInplaceRenamer((PsiNamedElement)elementToRename, editor);
  }
}
