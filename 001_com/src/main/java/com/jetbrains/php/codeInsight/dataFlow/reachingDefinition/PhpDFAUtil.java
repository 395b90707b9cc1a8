package com.jetbrains.php.codeInsight.dataFlow.reachingDefinition;

import com.intellij.openapi.util.Ref;
import com.jetbrains.php.codeInsight.PhpSwitchCaseAwareInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reaching definitions: walks the control flow back from an instruction and tells whether the
 * paths that reach it pass a check proving an entity defined (canBeDefined), one proving it
 * undefined, or the entry point with nothing proven (canBeUndefined).
 */
public final class PhpDFAUtil {
  private PhpDFAUtil() {
  }

  /**
   * Walks backward from the instruction over its predecessors. The flags are only ever set to
   * true, never back to false, so callers read what holds over all paths.
   */
  public static void performReachingDefinitions(@NotNull PhpInstruction instruction,
                                                @NotNull Ref<Boolean> canBeDefined,
                                                @NotNull Ref<Boolean> canBeUndefined,
                                                @NotNull CharSequence name,
                                                @NotNull PhpReachingDefinitionsDFAnalyzer analyzer) {
    PhpControlFlowUtil.processPredecessors(instruction, false, new ReachingDefinitionProcessor<>(analyzer, canBeUndefined) {
      @Override
      protected boolean processBaseConditionInstruction(PhpConditionInstruction conditionInstruction) {
        // A condition instruction without a condition proves nothing, so the walk goes on past it.
        // Otherwise apply stops this path once the branch proves the name defined or undefined.
        return conditionInstruction.getCondition() == null || performDFA(conditionInstruction).apply(name, canBeDefined, canBeUndefined);
      }
    });
  }

  public static void performReachingDefinition(@NotNull PhpInstruction instruction,
                                               @NotNull Ref<Boolean> canBeDefined,
                                               @NotNull Ref<Boolean> canBeUndefined,
                                               @NotNull PhpReachingDefinitionDFAnalyzer analyzer) {
    PhpControlFlowUtil.processPredecessors(instruction, false, new ReachingDefinitionProcessor<>(analyzer, canBeUndefined) {
      @Override
      protected boolean processBaseConditionInstruction(PhpConditionInstruction conditionInstruction) {
        // Same as for named entities, but the analyzer tracks a single entity, so no name is
        // passed.
        return conditionInstruction.getCondition() == null || performDFA(conditionInstruction).apply(canBeDefined, canBeUndefined);
      }
    });
  }

  /** Reaching definitions of the named entity at the nearest instruction of the reference; nothing is set without one. */
  public static void processDfaReachability(@NotNull PhpReference reference,
                                            @NotNull Ref<Boolean> canBeDefined,
                                            @NotNull Ref<Boolean> canBeUndefined,
                                            @Nullable String name,
                                            @NotNull PhpReachingDefinitionsDFAnalyzer analyzer) {
    // Without an instruction or a name, both flags keep the values the caller gave them.
    PhpInstruction instruction = PhpUndefinedClassInspection.findNearestInstruction(reference);
    if (instruction != null && name != null) {
      performReachingDefinitions(instruction, canBeDefined, canBeUndefined, name, analyzer);
    }
  }

  /**
   * Whether every path to the reference proves its entity (named by its FQN) defined; null when the
   * reference has no instruction or no name to check.
   */
  public static @Nullable Boolean isDfaReachable(@NotNull PhpReference reference, @NotNull PhpReachingDefinitionsDFAnalyzer analyzer) {
    PhpInstruction instruction = PhpUndefinedClassInspection.findNearestInstruction(reference);
    String name = reference.getFQN();
    if (instruction == null || name == null) {
      return null;
    }
    // Both start false; the walk can only raise them.
    Ref<Boolean> canBeDefined = Ref.create(false);
    Ref<Boolean> canBeUndefined = Ref.create(false);
    performReachingDefinitions(instruction, canBeDefined, canBeUndefined, name, analyzer);
    // True only when some path proves the entity defined, and no path proves it undefined or
    // reaches the entry point unproven. For example, one proving path plus one path to the entry
    // point gives defined true and undefined true, so the result is false.
    return canBeDefined.get() && !canBeUndefined.get();
  }

  /** Reaching the entry point means a path on which nothing proved the entity defined. */
  private abstract static class ReachingDefinitionProcessor<E> extends PhpSwitchCaseAwareInstructionProcessor<E> {
    private final PhpConditionDFAnalyzer<E> myAnalyzer;
    private final Ref<Boolean> myCanBeUndefined;

    private ReachingDefinitionProcessor(@NotNull PhpConditionDFAnalyzer<E> analyzer, @NotNull Ref<Boolean> canBeUndefined) {
      myAnalyzer = analyzer;
      myCanBeUndefined = canBeUndefined;
    }

    @Override
    protected PhpConditionDFAnalyzer<E> getAnalyzer() {
      return myAnalyzer;
    }

    @Override
    public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
      // Returning true lets the walk go on over the other paths. The flag stays set.
      myCanBeUndefined.set(true);
      return true;
    }
  }
}
