// Stand-in for the platform's RenameInputValidator: decides whether a name typed for a rename is valid for the elements
// its pattern accepts (registered under renameInputValidator).
package com.intellij.refactoring.rename;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

public interface RenameInputValidator {
  ElementPattern<? extends PsiElement> getPattern();

  boolean isInputValid(String newName, PsiElement element, ProcessingContext context);
}
