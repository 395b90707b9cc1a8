/*
 * Checks a proposed new name for myFunction against function declarations in the scope that holds
 * it. The condition given to the base validate matches a declaration instruction when its name
 * equals newName or when it is myFunction. It then holds only if walking backward from that
 * instruction reaches another declaration that matches in the same way. So two matching
 * declarations on one control-flow path count as a conflict.
 */
package com.jetbrains.php.refactoring.validation;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpFunctionDeclarationInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionConflictDetector extends PhpFunctionConflictDetectorBase {

  /**
   * The function being renamed; it counts as a match by identity as well as by name.
   */
  private final Function myFunction;

  public PhpFunctionConflictDetector(Function function) {
    myFunction = function;
  }

  @Override
  public @NlsContexts.DialogMessage @Nullable String findConflicts(@NotNull String newName) {
    PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(myFunction);
    // Without a scope holder, no conflict is reported and the identifier check in validate is
    // skipped too.
    if (scopeHolder == null) {
      return null;
    }

    Condition<PhpFunctionDeclarationInstruction> functionExistCondition = instruction -> {
      Function declaration = instruction.getFunctionDeclaration();
      // For example, when foo is renamed to bar and a bar is declared after foo, the backward walk
      // from bar's instruction reaches foo's declaration, which is myFunction, so the condition
      // holds.
      if (PhpLangUtil.equalsFunctionNames(declaration.getName(), newName) || declaration == myFunction) {
        Ref<Boolean> functionNameExists = Ref.create(false);
        PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processFunctionDeclarationInstruction(PhpFunctionDeclarationInstruction instruction) {
            Function functionDeclaration = instruction.getFunctionDeclaration();
            if (PhpLangUtil.equalsFunctionNames(functionDeclaration.getName(), newName) || functionDeclaration == myFunction) {
              functionNameExists.set(true);
              // Returning false stops the backward walk at the first earlier match.
              return false;
            }
            return true;
          }
        });
        return functionNameExists.get();
      }
      return false;
    };
    return validate(scopeHolder, newName, functionExistCondition);
  }
}
