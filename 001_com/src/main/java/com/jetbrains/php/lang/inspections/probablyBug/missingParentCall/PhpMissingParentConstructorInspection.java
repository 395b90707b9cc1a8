/*
 * Reports a class's own constructor when it never calls parent::__construct, but only if the class
 * has superclass constructors and none of them is abstract or a PhpDocMethod. For each visited
 * class, the superclass constructors are gathered into a set. The own constructor's control flow
 * is then walked until the first call instruction that is a parent::__construct method reference.
 * A Ref flag shared with the flow processor records that hit. The problem is placed on the
 * constructor's name identifier, and only when that identifier lies in the holder's file.
 */
package com.jetbrains.php.lang.inspections.probablyBug.missingParentCall;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpMissingParentConstructorInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        super.visitPhpClass(clazz);
        Method constructor = clazz.getOwnConstructor();
        // Ref lets the anonymous processor set the result. It stays false unless a matching call
        // is found.
        Ref<Boolean> answer = new Ref<>(false);
        if (constructor != null) {
          // Superclasses without a constructor give null and are filtered out. The set merges any
          // repeated Method entries.
          Collection<Method> superClassesConstructors = clazz.getSuperClasses().stream()
            .map(PhpClass::getConstructor)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
          // An empty set means there is nothing to call, so no problem is reported. A single
          // abstract or PhpDocMethod constructor also skips the class.
          if (!superClassesConstructors.isEmpty() &&
              ContainerUtil.all(superClassesConstructors, superClassConstructor -> !superClassConstructor.isAbstract() &&
              !(superClassConstructor instanceof PhpDocMethod))) {
            PhpControlFlowUtil.processFlow(constructor.getControlFlow(), new PhpInstructionProcessor() {
              @Override
              public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
                // Only call instructions are examined here. The first parent::__construct found
                // anywhere in the flow counts as the call.
                if (isParentMethodCall(instruction.getFunctionReference(), "__construct")) {
                  answer.set(true);
                  // Returning false ends the flow walk, since one hit is enough.
                  return false;
                }
                return true;
              }
            });
            if (!answer.get()) {
              PsiElement nameIdentifier = constructor.getNameIdentifier();
              // A constructor whose name is in a different file, or that has no name identifier,
              // is not reported from this file.
              if (nameIdentifier != null && nameIdentifier.getContainingFile() == holder.getFile()) {
                holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.missing.parent.constructor.call.message"));
              }
            }
          }
        }
      }
    };
  }

  /**
   * Plain function calls fail the cast and give false. A MethodReference passes only if its name
   * matches methodName and its class reference passes isParentReference, so a matching name on
   * another receiver does not count.
   */
  public static boolean isParentMethodCall(@NotNull FunctionReference methodReference, String methodName) {
    MethodReference functionReference = ObjectUtils.tryCast(methodReference, MethodReference.class);
    return functionReference != null && PhpLangUtil.equalsMethodNames(functionReference.getName(), methodName) &&
           PhpLangUtil.isParentReference(functionReference.getClassReference());
  }
}
