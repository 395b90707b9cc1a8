/*
 * Evaluates type-check conditions in data-flow analysis for a single variable name. It produces
 * maps from that name to the `PhpType` a condition implies. Conditions on other variables yield
 * null. When conditions are joined with `and` or `or`, it merges the maps by uniting types per
 * name. It clears the complete-type flag when a join is ambiguous and the two sides constrain
 * different names.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableTypeDFAnalyzer extends PhpTypeConditionDFAnalyzer<Map<CharSequence, PhpType>> {

  /**
   * The only variable whose conditions are evaluated. Names are compared by content.
   */
  private final CharSequence myVariableName;

  public PhpVariableTypeDFAnalyzer(CharSequence variableName) {
    myVariableName = variableName;
  }

  @Override
  protected @Nullable PhpTypeContract getTypeFromTypeCheckerFunction(@NotNull FunctionReference functionReference) {
    // "is_array" checks yield no type contract here
    if (PhpLangUtil.equalsFunctionNames(functionReference.getName(), "is_array")) return null;

    return super.getTypeFromTypeCheckerFunction(functionReference);
  }

  @Override
  @Nullable
  public Map<CharSequence, PhpType> tryEvaluate(@Nullable PsiElement anchor, @NotNull PsiElement typedElement,
                                                boolean filterPrimitives) {
    // Both `tryEvaluate` overloads return null unless the anchor is a `Variable` with the tracked
    // name.
    if (anchor instanceof Variable) {
      CharSequence variableName = ((Variable)anchor).getNameCS();
      if (StringUtil.equals(myVariableName, variableName)) {
        // The type is built from the typed element into a fresh `PhpType`. An empty result means
        // the condition says nothing, so null is returned rather than an empty map.
        PhpType type = add(new PhpType(), typedElement, filterPrimitives);
        if (!type.isEmpty()) {
          // when primitives are not filtered, the computed type is updated from this type
          if (!filterPrimitives) {
            updateComputedTypeIfPrimitive(type);
          }

          // The result is an immutable single-entry map. `combine` never mutates its inputs, so
          // this is fine.
          return Collections.singletonMap(variableName, type);
        }
      }
    }

    return null;
  }

  @Override
  @Nullable
  public Map<CharSequence, PhpType> tryEvaluate(@Nullable PsiElement anchor, @NotNull PhpType type) {
    if (anchor instanceof Variable variable) {
      CharSequence variableName = variable.getNameCS();
      if (StringUtil.equals(myVariableName, variableName)) {
        return Collections.singletonMap(variableName, type);
      }
    }

    return null;
  }

  @Override
  public @NotNull Map<CharSequence, PhpType> and(@NotNull Map<CharSequence, PhpType> leftOperand,
                                                 @NotNull Map<CharSequence, PhpType> rightOperand, boolean conditionResult) {
    // A join is ambiguous for `and` when the condition result is false, and for `or` when it is
    // true.
    return combine(leftOperand, rightOperand, !conditionResult);
  }

  private Map<CharSequence, PhpType> combine(@NotNull Map<CharSequence, PhpType> leftOperand,
                                             @NotNull Map<CharSequence, PhpType> rightOperand,
                                             boolean ambiguous) {
    // Example: with ambiguous set, left {$a: int} and right {} have different key sets, so the
    // computed type is marked incomplete before the empty-operand shortcut returns left.
    if (ambiguous && !leftOperand.keySet().equals(rightOperand.keySet())) {
      myCompleteTypeComputed = false;
    }
    if (leftOperand.isEmpty()) return rightOperand;
    if (rightOperand.isEmpty()) return leftOperand;

    // Example: left {$a: int} and right {$a: string} give {$a: int|string}. A key on one side only
    // keeps that side's type. Missing keys on the right are looked up as `EMPTY`.
    Map<CharSequence, PhpType> result = new HashMap<>();
    for (CharSequence key : leftOperand.keySet()) {
      result.put(key, PhpType.or(leftOperand.get(key), rightOperand.getOrDefault(key, PhpType.EMPTY)));
    }
    for (CharSequence key : rightOperand.keySet()) {
      if (!leftOperand.containsKey(key)) {
        result.put(key, rightOperand.get(key));
      }
    }
    return result;
  }

  @Override
  public @NotNull Map<CharSequence, PhpType> or(@NotNull Map<CharSequence, PhpType> leftOperand,
                                                @NotNull Map<CharSequence, PhpType> rightOperand, boolean conditionResult) {
    return combine(leftOperand, rightOperand, conditionResult);
  }

  @Override
  public Map<CharSequence, PhpType> getEmpty() {
    return Collections.emptyMap();
  }
}
