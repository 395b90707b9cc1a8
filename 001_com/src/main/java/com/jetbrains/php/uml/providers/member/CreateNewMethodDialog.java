package com.jetbrains.php.uml.providers.member;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureDialog;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;

/**
 * The change-signature dialog over a new method's stub: its name, visibility, parameters and return type, which the
 * dialog's OK writes into the stub before the stub is added to the class.
 */
public class CreateNewMethodDialog extends PhpChangeSignatureDialog {
  public CreateNewMethodDialog(Project project, PhpMethodDescriptor method, PsiElement defaultValueContext) {
    // The descriptor is the stub being edited, and the context is passed on to the
    // change-signature dialog unchanged.
    super(project, method, defaultValueContext);
  }
}
