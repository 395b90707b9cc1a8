/*
 * Visits each method, skipping abstract ones and those the subclass's isMethodToCheck rejects, and
 * finds the same-named method on the direct superclass. Only a concrete, non-private parent method
 * that is not a PhpDocMethod is considered. The method's control flow is then walked for a call
 * that PhpMissingParentConstructorInspection.isParentMethodCall accepts for this name. If none is
 * found, the problem goes on the method's name identifier.
 */
package com.jetbrains.php.lang.inspections.probablyBug.missingParentCall;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports a method that overrides a parent method with a body but never calls it through parent::; which methods are
 * checked is up to the subclass.
 */
public abstract class PhpMissingParentAbstractInspection extends PhpInspection {
  /**
   * Package-private, so only subclasses in this package can decide which methods are checked.
   */
  abstract boolean isMethodToCheck(Method m);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        if (method.isAbstract() || !isMethodToCheck(method)) return;
        Method parentMethod = findParentMethod(method);
        // No report when there is no parent method, when it is abstract, when it exists only in a
        // PHPDoc tag, or when it is private.
        if (parentMethod == null || parentMethod.isAbstract() || parentMethod instanceof PhpDocMethod ||
            parentMethod.getAccess() == PhpModifier.Access.PRIVATE) {
          return;
        }
        // A Ref holds the flag because the anonymous processor cannot assign a local variable.
        Ref<Boolean> callsParent = new Ref<>(false);
        PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpInstructionProcessor() {
          @Override
          public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
            if (PhpMissingParentConstructorInspection.isParentMethodCall(instruction.getFunctionReference(), method.getName())) {
              callsParent.set(true);
              // Returning false stops the walk at the first parent call found; returning true
              // keeps walking.
              return false;
            }
            return true;
          }
        });
        PsiElement nameIdentifier = method.getNameIdentifier();
        // A method without a name identifier is never reported, even when it lacks the call.
        if (!callsParent.get() && nameIdentifier != null) {
          holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.missing.parent.call.message", method.getName()));
        }
      }
    };
  }

  /** The method of the same name that the method's class inherits from its parent class, if any. */
  private static @Nullable Method findParentMethod(@NotNull Method method) {
    PhpClass containingClass = method.getContainingClass();
    // A method outside any class, or a class without a superclass, gives null and so no report.
    PhpClass parent = containingClass != null ? containingClass.getSuperClass() : null;
    return parent != null ? parent.findMethodByName(method.getName()) : null;
  }
}
