package com.jetbrains.php.codeInsight;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A walk that learns from conditions through its analyzer. A case of "switch (true)" or an arm of
 * "match (true)" is a condition of its own and is handled like one; a case compared with any
 * other argument tells nothing here.
 */
public abstract class PhpSwitchCaseAwareInstructionProcessor<E> extends PhpInstructionProcessor {
  protected abstract PhpConditionDFAnalyzer<E> getAnalyzer();

  /** Handles a condition (or a switch (true) case); returning false stops the walk along this path. */
  protected boolean processBaseConditionInstruction(PhpConditionInstruction instruction) {
    return true;
  }

  @NotNull
  protected E performDFA(@NotNull PhpConditionInstruction instruction) {
    return getAnalyzer().performDFA(instruction);
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    return processBaseConditionInstruction(instruction);
  }

  @Override
  public boolean processCaseConditionInstruction(PhpCaseConditionInstruction instruction) {
    return !PhpLangUtil.isTrue(instruction.getSwitchArgument()) || processBaseConditionInstruction(instruction);
  }
}
