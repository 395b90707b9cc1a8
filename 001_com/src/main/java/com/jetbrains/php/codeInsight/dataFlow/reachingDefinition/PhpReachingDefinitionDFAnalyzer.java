package com.jetbrains.php.codeInsight.dataFlow.reachingDefinition;

import com.intellij.openapi.util.Ref;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;

import org.jetbrains.annotations.NotNull;

/**
 * Whether a condition proves one entity (a method, a class, a checked call) defined or undefined on
 * its branch. This analyzer knows no check; subclasses recognise theirs in performDFA and hand the
 * rest on to it.
 */
public class PhpReachingDefinitionDFAnalyzer extends PhpConditionDFAnalyzer<PhpReachingDefinitionDFAnalyzer.Result> {
  /**
   * Both flags meet the two branches of "and" and "or": the parts that all hold add up, the parts
   * of which any one may hold count only where they agree.
   */
  @Override
  public @NotNull Result and(@NotNull Result leftOperand, @NotNull Result rightOperand, boolean result) {
    // A true "and" held both operands, so what either proves holds (union). A false one may have
    // failed on either side, so only what both prove counts (intersection). For example, with
    // defined on the left and nothing on the right, true gives defined and false gives EMPTY.
    return result ? Result.union(leftOperand, rightOperand) : Result.intersection(leftOperand, rightOperand);
  }

  @Override
  public @NotNull Result or(@NotNull Result leftOperand, @NotNull Result rightOperand, boolean result) {
    // "or" mirrors "and": a true one may have held through either operand alone, and a false one
    // failed on both.
    return result ? Result.intersection(leftOperand, rightOperand) : Result.union(leftOperand, rightOperand);
  }

  @Override
  public Result getEmpty() {
    return Result.EMPTY;
  }

  /**
   * What a branch proves about the entity: defined, undefined, or nothing (EMPTY).
   */
  public static class Result {
    public static final Result EMPTY = new Result();

    private boolean myDefined;
    private boolean myUndefined;

    public void setDefined(boolean defined) {
      myDefined = defined;
    }

    public void setUndefined(boolean undefined) {
      myUndefined = undefined;
    }

    /**
     * Records what the branch proves; returns false (the walk along this path stops) when it proves
     * anything.
     */
    public boolean apply(@NotNull Ref<Boolean> canBeDefined, @NotNull Ref<Boolean> canBeUndefined) {
      if (myDefined) canBeDefined.set(true);
      if (myUndefined) canBeUndefined.set(true);
      return !myDefined && !myUndefined;
    }

    private static @NotNull Result union(@NotNull Result left, @NotNull Result right) {
      return create(left.myDefined || right.myDefined, left.myUndefined || right.myUndefined);
    }

    private static @NotNull Result intersection(@NotNull Result left, @NotNull Result right) {
      return create(left.myDefined && right.myDefined, left.myUndefined && right.myUndefined);
    }

    private static @NotNull Result create(boolean defined, boolean undefined) {
      // Results that prove nothing are all the shared EMPTY instance.
      if (!defined && !undefined) return EMPTY;
      Result result = new Result();
      result.myDefined = defined;
      result.myUndefined = undefined;
      return result;
    }
  }
}
