package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpDefaultTypeDFAnalyzer;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Handy analyzer to assess all possible array types if the last entity was comparison with specific array value.
 *
 */
public abstract class PhpArrayAccessTypeDFAnalyzer extends PhpDefaultTypeDFAnalyzer {

  /**
   * Key of the array access being tracked; null means any index matches.
   */
  private final @Nullable PsiElement myKey;
  /**
   * Strict analyzers use several control flows to merge results, but keeps being considered exact if at least one 'subanalyzer' has certain match
   */
  private boolean myFoundExactArrayIndex = false;

  public PhpArrayAccessTypeDFAnalyzer(@Nullable PsiElement key) {
    myKey = key;
  }

  @Override
  protected boolean isSameElement(@Nullable PsiElement element) {
    if (element instanceof ArrayAccessExpression && isSameArrayValue(((ArrayAccessExpression)element).getValue())) {
      ArrayIndex index = ((ArrayAccessExpression)element).getIndex();
      if (index != null) {
        String strongKey = PhpArrayAccessTypeAnalyzer.getKey(myKey);
        String weakKey = PhpArrayAccessTypeAnalyzer.getKey(index.getValue());
        // Matches whenever either key cannot be computed, so a key that cannot be resolved widens
        // the match instead of rejecting it.
        return weakKey == null  // set operation or looks like 'complicated' array destructuring with 'current array'
               || strongKey == null // not a kind of $var[0] definition
               || sameArrayKey(element);
      }
    }
    return false;
  }

  /**
   * Might be very tricky sometimes to match both arrays
   */
  protected abstract boolean isSameArrayValue(PsiElement element);


  @Override
  public @Nullable PhpType tryEvaluate(@Nullable PsiElement element, @NotNull PsiElement typedElement, boolean forceFilterPrimitives) {
    PhpType result = super.tryEvaluate(element, typedElement, forceFilterPrimitives);
    // Only a non-empty result on an element whose key matches exactly sets the exact-index flag.
    if (result != null && !result.isEmpty() && sameArrayKey(element)) {
      myFoundExactArrayIndex = true;
    }

    return result;
  }

  @Override
  public @Nullable PhpType tryEvaluate(@Nullable PsiElement element, @NotNull PhpType type) {
    PhpType result = super.tryEvaluate(element, type);
    if (result != null && !result.isEmpty() && sameArrayKey(element)) {
      myFoundExactArrayIndex = true;
    }

    return result;
  }

  /**
   * False for anything other than an array access with an index value.
   */
  private boolean sameArrayKey(PsiElement element) {
    if (!(element instanceof ArrayAccessExpression)) {
      return false;
    }
    ArrayIndex index = ((ArrayAccessExpression)element).getIndex();
    PhpPsiElement value = index != null ? index.getValue() : null;
    if (value == null) {
      return false;
    }
    return PhpArrayAccessTypeAnalyzer.sameArrayKeys(myKey, value);
  }

  public boolean foundExactArrayIndex() {
    return myFoundExactArrayIndex;
  }
}
