package com.jetbrains.php.codeInsight.dataFlow.type;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type a condition implies for one element (a variable, a field, an array element): the
 * subclass says which element is the one tracked. The empty type means the condition tells nothing.
 */
public abstract class PhpDefaultTypeDFAnalyzer extends PhpTypeConditionDFAnalyzer<PhpType> {
  protected abstract boolean isSameElement(@Nullable PsiElement element);

  @Override
  public @Nullable PhpType tryEvaluate(@Nullable PsiElement element, @NotNull PsiElement typedElement, boolean filterPrimitives) {
    // Null, not the empty type, means the element is not the one tracked or the typed element adds
    // no type.
    if (!isSameElement(element)) {
      return null;
    }
    PhpType type = add(new PhpType(), typedElement, filterPrimitives);
    if (type.isEmpty()) {
      return null;
    }
    if (!filterPrimitives) {
      updateComputedTypeIfPrimitive(type);
    }
    return type;
  }

  @Override
  public @Nullable PhpType tryEvaluate(@Nullable PsiElement element, @NotNull PhpType type) {
    return isSameElement(element) ? type : null;
  }

  @Override
  public @NotNull PhpType and(@NotNull PhpType leftOperand, @NotNull PhpType rightOperand, boolean result) {
    // Under a false result either side of the and may be the one that failed.
    return combine(leftOperand, rightOperand, !result);
  }

  @Override
  public @NotNull PhpType or(@NotNull PhpType leftOperand, @NotNull PhpType rightOperand, boolean result) {
    // Under a true result either side of the or may be the one that held.
    return combine(leftOperand, rightOperand, result);
  }

  /**
   * Unions the two types. When only one side names the element and either side may be the one
   * that decided, the element may have any other type too, so the type is not complete.
   */
  private @NotNull PhpType combine(@NotNull PhpType leftOperand, @NotNull PhpType rightOperand, boolean ambiguous) {
    // Example: "$x instanceof A || $y > 0" taken as true. Only the left side names $x, and the
    // right side may have held instead, so $x may have any type and A is not complete. The flag is
    // cleared here, never set back.
    if (ambiguous && leftOperand.isEmpty() != rightOperand.isEmpty()) {
      myCompleteTypeComputed = false;
    }
    // An empty operand yields the other one unchanged. When both are empty, the empty right
    // operand is returned.
    if (leftOperand.isEmpty()) return rightOperand;
    if (rightOperand.isEmpty()) return leftOperand;
    return PhpType.or(leftOperand, rightOperand);
  }

  @Override
  public PhpType getEmpty() {
    return PhpType.EMPTY;
  }
}
