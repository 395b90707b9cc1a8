package com.jetbrains.php.codeInsight.dataFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The analyzer's state for each condition instruction, computed once per instruction for a walk
 * that may meet the same condition on several paths.
 */
public final class PhpDFAMap<E> {
  private final PhpDFAnalyzer<E> myAnalyzer;
  private final Map<PhpConditionInstruction, E> myStates = new HashMap<>();

  private PhpDFAMap(@NotNull PhpDFAnalyzer<E> analyzer) {
    myAnalyzer = analyzer;
  }

  public static <E> @NotNull PhpDFAMap<E> create(@NotNull PhpDFAnalyzer<E> analyzer) {
    return new PhpDFAMap<>(analyzer);
  }

  public @NotNull E get(@NotNull PhpConditionInstruction instruction) {
    // performDFA runs once per instruction. Later calls return the same stored state, so callers
    // share that object.
    return myStates.computeIfAbsent(instruction, myAnalyzer::performDFA);
  }
}
