/*
 * Holds the shared validation for function renames. The new name is first checked as a function
 * identifier. The control flow of the scope holder is then walked backward from its exit point,
 * and each function declaration instruction is tested with the subclass's condition. The first
 * match stops the walk and produces the "already exists" message; null means no problem was found.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.refactoring.PhpNameUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpFunctionConflictDetectorBase implements PhpNameConflictDetector {

  protected static @NlsContexts.DialogMessage @Nullable String validate(@NotNull PhpScopeHolder scopeHolder,
                                                                        @NotNull String newName,
                                                                        @NotNull Condition<? super PhpFunctionDeclarationInstruction> functionExistCondition) {
    // An invalid identifier returns its message at once, before any control-flow walk.
    String result = validateFunctionNameIdentifier(newName);
    if (result != null) return result;

    final Ref<Boolean> functionExistRef = Ref.create(false);
    // Starting at the exit point, the predecessor walk visits the declaration instructions that
    // can come before the scope ends.
    PhpControlFlowUtil.processPredecessors(scopeHolder.getControlFlow().getExitPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
        if (functionExistCondition.value(instruction)) {
          functionExistRef.set(true);
          return false;
        }
        return true;
      }
    });

    if (functionExistRef.get()) {
      return PhpBundle.message("validation.function.already.exists");
    }
    return null;
  }

  /**
   * Returns the invalid-identifier message with the name inserted, or null when PhpNameUtil
   * accepts the name.
   */
  private static @NlsContexts.DialogMessage @Nullable String validateFunctionNameIdentifier(@NotNull String newName) {
    if (!PhpNameUtil.isValidFunctionName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }
    return null;
  }
}
