/*
 * Supplies the PHP refactoring handlers to the IDE's refactoring framework and decides which
 * elements allow in-place rename and safe delete. Every handler getter builds a new handler
 * instance on each call. None is cached or shared, so callers never see state left over from an
 * earlier refactoring. Rename and safe delete availability are answered purely from the element
 * passed in.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.changeSignature.ChangeSignatureHandler;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureHandler;
import com.jetbrains.php.refactoring.extract.extractInterface.PhpExtractInterfaceHandler;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import com.jetbrains.php.refactoring.introduce.introduceConstant.PhpIntroduceConstantHandler;
import com.jetbrains.php.refactoring.introduce.introduceField.PhpIntroduceFieldHandler;
import com.jetbrains.php.refactoring.introduce.introduceParameter.PhpIntroduceParameterHandler;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler;
import com.jetbrains.php.refactoring.pullPush.pullUp.PhpPullUpHandler;
import com.jetbrains.php.refactoring.pullPush.pushDown.PhpPushDownHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRefactoringSupportProvider extends RefactoringSupportProvider {
  @Override
  public RefactoringActionHandler getIntroduceVariableHandler() {
    return new PhpIntroduceVariableHandler();
  }

  @Override
  public boolean isInplaceRenameAvailable(@NotNull final PsiElement element, PsiElement context) {
    // In-place rename is reported unavailable for every element, whatever the context.
    return false;
  }

  @Override
  public boolean isSafeDeleteAvailable(@NotNull PsiElement element) {

    // Safe delete is allowed for named classes, fields, functions other than closures, and
    // constants. Anonymous classes, closures and every other element are refused. Example: a
    // closure is a Function, but isClosure makes this return false.
    return (element instanceof PhpClass &&
            !((PhpClass)element).isAnonymous()
    ) || element instanceof Field ||
            (element instanceof Function &&
             !((Function)element).isClosure()) ||
            element instanceof Constant;
  }

  @Override
  public RefactoringActionHandler getIntroduceConstantHandler() {
    return new PhpIntroduceConstantHandler();
  }

  @Override
  public RefactoringActionHandler getIntroduceFieldHandler() {
    return new PhpIntroduceFieldHandler();
  }

  @Override
  @Nullable
  public RefactoringActionHandler getIntroduceParameterHandler() {
    // Although annotated as nullable, this getter, like the pull-up and extract-interface ones,
    // always returns a handler.
    return new PhpIntroduceParameterHandler();
  }

  @Override
  @Nullable
  public RefactoringActionHandler getPullUpHandler() {
    return new PhpPullUpHandler();
  }

  @Override
  public RefactoringActionHandler getPushDownHandler() {
    return new PhpPushDownHandler();
  }

  @Override
  public RefactoringActionHandler getExtractMethodHandler() {
    return new PhpExtractMethodHandler();
  }

  @Override
  @Nullable
  public RefactoringActionHandler getExtractInterfaceHandler() {
    return new PhpExtractInterfaceHandler();
  }

  @Override
  public ChangeSignatureHandler getChangeSignatureHandler() {
    // Change signature has its own handler type but is supplied the same way, as a new instance
    // per call.
    return new PhpChangeSignatureHandler();
  }
}
