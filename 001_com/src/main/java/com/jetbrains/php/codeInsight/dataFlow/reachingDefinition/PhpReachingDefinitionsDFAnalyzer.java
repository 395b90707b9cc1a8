package com.jetbrains.php.codeInsight.dataFlow.reachingDefinition;

import com.intellij.openapi.util.Ref;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Which named entities (variables, functions, constants, classes) a condition proves defined or
 * undefined on its branch. This analyzer knows no check; subclasses recognise theirs in performDFA
 * and hand the rest on to it.
 */
public class PhpReachingDefinitionsDFAnalyzer extends PhpConditionDFAnalyzer<PhpReachingDefinitionsDFAnalyzer.Result> {
  @Override
  public @NotNull Result and(@NotNull Result leftOperand, @NotNull Result rightOperand, boolean result) {
    // Same rule as the single-entity analyzer, applied per name. For example, with left defined
    // {A} and right defined {B}, true gives {A, B} and false gives {}.
    return result ? Result.union(leftOperand, rightOperand) : Result.intersection(leftOperand, rightOperand);
  }

  @Override
  public @NotNull Result or(@NotNull Result leftOperand, @NotNull Result rightOperand, boolean result) {
    return result ? Result.intersection(leftOperand, rightOperand) : Result.union(leftOperand, rightOperand);
  }

  @Override
  public Result getEmpty() {
    // A fresh Result each time, since addDefined and addUndefined fill its sets.
    return new Result();
  }

  /**
   * The names a branch proves defined and those it proves undefined.
   */
  public static class Result {
    private final Set<String> myDefined = new HashSet<>();
    private final Set<String> myUndefined = new HashSet<>();

    public void addDefined(@NotNull CharSequence name) {
      // Stored as String so that any kind of CharSequence matches by content in apply.
      myDefined.add(name.toString());
    }

    public void addUndefined(@NotNull CharSequence name) {
      myUndefined.add(name.toString());
    }

    /**
     * Records what the branch proves about the name; returns false (the walk along this path stops)
     * when it proves anything.
     */
    public boolean apply(@NotNull CharSequence name, @NotNull Ref<Boolean> canBeDefined, @NotNull Ref<Boolean> canBeUndefined) {
      boolean defined = myDefined.contains(name.toString());
      boolean undefined = myUndefined.contains(name.toString());
      if (defined) canBeDefined.set(true);
      if (undefined) canBeUndefined.set(true);
      return !defined && !undefined;
    }

    private static @NotNull Result union(@NotNull Result left, @NotNull Result right) {
      Result result = new Result();
      result.myDefined.addAll(left.myDefined);
      result.myDefined.addAll(right.myDefined);
      result.myUndefined.addAll(left.myUndefined);
      result.myUndefined.addAll(right.myUndefined);
      return result;
    }

    /**
     * The sets are copied first and then retainAll is applied, so neither operand changes.
     */
    private static @NotNull Result intersection(@NotNull Result left, @NotNull Result right) {
      Result result = new Result();
      result.myDefined.addAll(left.myDefined);
      result.myDefined.retainAll(right.myDefined);
      result.myUndefined.addAll(left.myUndefined);
      result.myUndefined.retainAll(right.myUndefined);
      return result;
    }
  }
}
