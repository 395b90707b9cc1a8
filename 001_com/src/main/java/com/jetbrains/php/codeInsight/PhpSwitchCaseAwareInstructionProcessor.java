package com.jetbrains.php.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.PhpMatchArmConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A walk that learns from conditions through its analyzer, switch cases and match arms included:
 * "case X" of "switch (S)" is the condition S == X ("match" compares with ===), and a case of
 * "switch (true)" or an arm of "match (true)" is a condition of its own.
 */
public abstract class PhpSwitchCaseAwareInstructionProcessor<E> extends PhpInstructionProcessor {
  protected abstract PhpConditionDFAnalyzer<E> getAnalyzer();

  /** Handles a condition, a case or an arm; returning false stops the walk along this path. */
  protected boolean processBaseConditionInstruction(PhpConditionInstruction instruction) {
    // By default every condition, case and arm lets the walk go on.
    return true;
  }

  protected E performDFA(@NotNull PhpConditionInstruction instruction) {
    return performDFA(instruction, instruction.getCondition(), instruction.getResult(), getAnalyzer());
  }

  protected E performDFA(@NotNull PhpInstruction instruction,
                         @Nullable PsiElement condition,
                         boolean result,
                         @NotNull PhpConditionDFAnalyzer<E> analyzer) {
    // A case without a condition goes to the analyzer's plain handling below.
    if (instruction instanceof PhpCaseConditionInstruction && condition != null) {
      PsiElement switchArgument = ((PhpCaseConditionInstruction)instruction).getSwitchArgument();
      // For "switch (true)" or "match (true)" each case is a condition of its own, so it goes to
      // the plain handling below. A missing argument also goes that way.
      if (switchArgument != null && !PhpLangUtil.isTrue(switchArgument)) {
        // A match arm compares strictly (===), while a switch case compares loosely (==).
        IElementType operation = instruction instanceof PhpMatchArmConditionInstruction ? PhpTokenTypes.opIDENTICAL : PhpTokenTypes.opEQUAL;
        E state = analyzer.tryComputeStateFromConditionalGuard(switchArgument, condition, operation, result);
        // When the guard yields nothing, the case learns an empty state. Its expression is never
        // taken as a condition by itself.
        return state != null ? state : analyzer.getEmpty();
      }
    }
    return analyzer.performDFA(condition, result);
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    // Plain conditions and cases both end in one method, so subclasses handle them in one place.
    return processBaseConditionInstruction(instruction);
  }

  @Override
  public boolean processCaseConditionInstruction(PhpCaseConditionInstruction instruction) {
    return processBaseConditionInstruction(instruction);
  }
}
