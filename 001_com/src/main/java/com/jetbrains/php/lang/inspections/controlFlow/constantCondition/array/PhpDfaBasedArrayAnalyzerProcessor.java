/*
 * Tracks what is known about single array elements by naming each element access as the array's
 * argument name, a '#', and a text form of its index, so an element such as $a[0] can be followed
 * like a plain variable. The static computeArrayName methods build that name and return null when
 * either the array part or the index cannot be named. The nested analyzer turns array access
 * elements into states under that name. When an anchor is set, sameVariableName and createAnalyzer
 * limit both the processor and its analyzer to the anchor's element.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpStringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaBasedArrayAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer<PhpVariableDfaState> {
  public PhpDfaBasedArrayAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression);
  }

  @Override
  protected boolean sameVariableName(CharSequence name) {
    // With no anchor every name matches; otherwise the name must equal the anchor's computed
    // element name, and an unnameable anchor matches nothing because equals(null) is false.
    return myAnchor == null || name.equals(computeArrayName((ArrayAccessExpression)myAnchor));
  }

  @NotNull
  @Override
  protected final PhpConditionDFAnalyzer<PhpVariableDfaState> createAnalyzer(boolean stopOnNegations) {
    // A null anchor gives an analyzer that accepts every array access instead of one.
    return new PhpArrayDfaBaseStateConditionDFAnalyzer(myAnchor != null ? (ArrayAccessExpression)myAnchor : null, myGlobal, stopOnNegations,
                                                       myReverseBinaryExpression);
  }

  @Nullable
  public static String computeArrayName(ArrayAccessExpression target) {
    ArrayIndex index = target.getIndex();
    final PhpPsiElement indexValue = index != null ? index.getValue() : null;
    return computeArrayName(target.getValue(), indexValue);
  }

  // Builds a state name of the form "<array>#<index>"
  @Nullable
  public static String computeArrayName(@Nullable PsiElement value, @Nullable PhpPsiElement indexValue) {
    // The index text is resolved first; for $arr[0] the NUMBER branch gives "0", so the result is
    // the array's argument name followed by "#0".
    String valueInfoText = getValueInfoText(indexValue);
    if (valueInfoText == null) {
      return null;
    }
    PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(value, false);
    if (info != null) {
      return info.getArgumentName() + "#" + valueInfoText;
    }
    return null;
  }

  @Nullable
  public static String getValueInfoText(PsiElement indexValue) {
    // An index that PhpStateArgumentInfo can name uses that argument name, so a dynamic index
    // still gets a stable name.
    PhpStateArgumentInfo indexInfo = PhpStateArgumentInfo.tryCreateInfo(indexValue, false);
    if (indexInfo != null) {
      return indexInfo.getArgumentName();
    }
    else if (indexValue instanceof StringLiteralExpression && ((StringLiteralExpression)indexValue).isSingleQuote()) {
      // Single-quoted literals are rewritten with changed quotes; if that returns null the code
      // falls through and, since a string literal counts as static, returns the literal's raw
      // text.
      String text = PhpStringUtil.createTextWithChangedQuotes(indexValue.getText(), true);
      if (text != null) {
        return text;
      }
    }
    // An index that is neither nameable nor static yields null, which makes computeArrayName
    // return null as well.
    return isStaticIndexValue(indexValue) ? indexValue.getText() : null;
  }

  public static boolean isStaticIndexValue(PsiElement indexValue) {
    return PhpPsiUtil.isOfType(indexValue, PhpElementTypes.NUMBER)
           || PhpPsiUtil.isOfType(indexValue, PhpTokenTypes.STRING_LITERAL)
           || indexValue instanceof StringLiteralExpression;
  }

  public static final class PhpArrayDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    @Nullable private final ArrayAccessExpression myArrayAccessExpression;

    public PhpArrayDfaBaseStateConditionDFAnalyzer(
      @Nullable ArrayAccessExpression arrayAccessExpression, boolean global,
      boolean stopOnNegations, boolean reverseBinaryExpression) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myArrayAccessExpression = arrayAccessExpression;
    }

    @NotNull
    @Override
    public PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState state) {
      // Casts without a check, relying on needToProcessElement having accepted only array
      // accesses; an access that cannot be named becomes an unknown state.
      String arrayName = PhpDfaBasedArrayAnalyzerProcessor.computeArrayName((ArrayAccessExpression)element);
      return arrayName != null ? new PhpVariableDfaState(arrayName, state) : createUnknownState();
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      // Equivalence rather than reference equality lets another occurrence of the same access
      // match the tracked one.
      return elementToProcess instanceof ArrayAccessExpression &&
             (myArrayAccessExpression == null || PhpPsiUtil.areElementsEquivalent(elementToProcess, myArrayAccessExpression));
    }
  }
}
