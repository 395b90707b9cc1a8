// Stand-in for the platform's ChangeSignatureHandler: the change-signature action's handler; it finds the method to change.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;

public interface ChangeSignatureHandler extends RefactoringActionHandler {
  PsiElement findTargetMember(PsiElement element);

  /** The member at the editor's caret. */
  default PsiElement findTargetMember(PsiFile file, Editor editor) {
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    return element == null ? null : findTargetMember(element);
  }

  String getTargetNotFoundMessage();
}
