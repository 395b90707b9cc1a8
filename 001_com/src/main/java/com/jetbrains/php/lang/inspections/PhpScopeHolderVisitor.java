package com.jetbrains.php.lang.inspections;

import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * A visitor that checks each scope with a control flow of its own: the file's top-level code and each function,
 * method and closure.
 */
public abstract class PhpScopeHolderVisitor extends PhpElementVisitor {
  /**
   * Called with the file for its top-level code and with each function, so each call analyses one
   * scope's control flow.
   */
  protected abstract void check(@NotNull PhpScopeHolder scopeHolder);

  @Override
  public void visitPhpFile(PhpFile file) {
    check(file);
  }

  @Override
  public void visitPhpFunction(Function function) {
    check(function);
  }
}
