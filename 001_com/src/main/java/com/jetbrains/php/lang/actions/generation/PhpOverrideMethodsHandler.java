/*
 * Narrows the shared override/implement generation handler to overriding only. It supplies the
 * dialog title and the no-candidates hint, rejects enums as target classes, and filters out
 * interface methods and abstract methods, so only concrete inherited methods are offered.
 */
package com.jetbrains.php.lang.actions.generation;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpOverrideMethodsHandler extends PhpOverrideImplementMethodsHandlerBase {

  @Nls
  @Override
  protected String getDialogTitle() {
    return PhpBundle.message("choose.methods.to.override");
  }

  @Nls
  @Override
  protected String getNoCandidatesHintMessage() {
    return PhpBundle.message("no.candidate.methods.to.override");
  }

  /**
   * Always returns null, so this handler supplies no child PHPDoc comment for a generated method.
   */
  protected @Nullable PhpDocComment createChildPhpDocComment(@NotNull Method method) {
    return null;
  }

  @Override
  protected boolean isValidClass(@NotNull final PhpClass phpClass) {
    return super.isValidClass(phpClass) && !phpClass.isEnum();
  }

  @Override
  protected boolean canOverrideOrImplement(PhpClass baseClass, Method method) {
    // Interface members and abstract methods are rejected before the base check runs, so they
    // never reach the candidate list.
    if (baseClass.isInterface()) return false;
    if (method.isAbstract()) return false;
    return super.canOverrideOrImplement(baseClass, method);
  }
}
