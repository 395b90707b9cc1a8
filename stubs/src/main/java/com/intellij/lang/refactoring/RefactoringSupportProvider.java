// Stand-in for the platform's RefactoringSupportProvider: a language's refactorings, registered under
// com.intellij.lang.refactoringSupport; the host asks the file's language provider for the handler of a refactoring
// (none: the language does not offer it).
package com.intellij.lang.refactoring;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.changeSignature.ChangeSignatureHandler;

public abstract class RefactoringSupportProvider {
  public boolean isInplaceRenameAvailable(PsiElement element, PsiElement context) {
    return false;
  }

  public boolean isSafeDeleteAvailable(PsiElement element) {
    return false;
  }

  public RefactoringActionHandler getIntroduceVariableHandler() {
    return null;
  }

  public RefactoringActionHandler getIntroduceConstantHandler() {
    return null;
  }

  public RefactoringActionHandler getIntroduceFieldHandler() {
    return null;
  }

  public RefactoringActionHandler getIntroduceParameterHandler() {
    return null;
  }

  public RefactoringActionHandler getPullUpHandler() {
    return null;
  }

  public RefactoringActionHandler getPushDownHandler() {
    return null;
  }

  public RefactoringActionHandler getExtractMethodHandler() {
    return null;
  }

  public RefactoringActionHandler getExtractInterfaceHandler() {
    return null;
  }

  public ChangeSignatureHandler getChangeSignatureHandler() {
    return null;
  }
}
