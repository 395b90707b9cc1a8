/*
 * Narrows the in-place edit to the part of the parameter, and of each reference, that
 * getVariableIdentifierRange returns. Names are checked with the parameter-name rule. When the
 * rename restarts, another instance of this class is built that carries the substituted element
 * and the old name.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenamer;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * In-place renamer for parameters: the name is edited without its '$' in the parameter and its uses, then the parameter
 * rename processor renames it everywhere (named arguments, the same parameter of overriding methods).
 */
public class PhpParameterInplaceRenamer extends PhpMemberInplaceRenamer {
  public PhpParameterInplaceRenamer(@NotNull PsiNamedElement elementToRename, PsiElement substituted, Editor editor) {
    super(elementToRename, substituted, editor);
  }

  public PhpParameterInplaceRenamer(@NotNull PsiNamedElement elementToRename, PsiElement substituted, Editor editor,
                                    String initialName, String oldName) {
    super(elementToRename, substituted, editor, initialName, oldName);
  }

  @Override
  protected boolean isIdentifier(String newName, Language language) {
    // Validation ignores the language argument and uses only the PHP parameter-name rule.
    return PhpNameUtil.isValidParameterName(newName);
  }

  @Override
  protected @NotNull TextRange getRangeToRename(@NotNull PsiElement element) {
    // For the declaration, the range to narrow spans the whole element; for a reference, it starts
    // from the reference's own range within its element.
    return PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, element.getTextLength()), element);
  }

  @Override
  protected @NotNull TextRange getRangeToRename(@NotNull PsiReference reference) {
    return PhpRefactoringUtil.getVariableIdentifierRange(reference.getRangeInElement(), reference.getElement());
  }

  @Override
  protected @NotNull VariableInplaceRenamer createInplaceRenamerToRestart(PsiNamedElement variable, Editor editor, String initialName) {
    // Passing myOldName and the substituted element keeps the restarted rename tied to the name it
    // began with, and creating this subclass keeps the narrowed ranges and the name check.
    return new PhpParameterInplaceRenamer(variable, getSubstituted(), editor, initialName, myOldName);
  }
}
