/*
 * Tracks data-flow type states keyed by function calls instead of variables, and matches calls to
 * the anchor through the argument name from PhpStateArgumentInfo. For each run the outer processor
 * builds a nested condition analyzer and binds it to the anchor when the anchor is a function
 * reference. That analyzer accepts only function-reference elements whose argument info matches
 * the anchor's, and it builds states that carry that info. In global mode it also turns == and !=
 * into strict comparisons when every resolved target declares a single type other than mixed.
 * PhpFunctionDfaState keeps the info when its type state is replaced through copy.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.function;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpVariableDfaStateWithInfo;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaBasedFunctionAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer<PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState> {
  public static final class PhpFunctionDfaBaseStateConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    /**
     * Null when the processor's anchor is not a function reference; then needToProcessElement
     * accepts any function reference with argument info, and the guard computation falls back to
     * the left operand.
     */
    private final FunctionReference myFunctionReference;

    public PhpFunctionDfaBaseStateConditionDFAnalyzer(FunctionReference functionReference,
                                                      boolean stopOnNegations, boolean reverse, boolean global) {
      // The superclass takes the flags in the order global, stopOnNegations, reverse, which
      // differs from this constructor's parameter order.
      super(global, stopOnNegations, reverse);
      this.myFunctionReference = functionReference;
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      return sameElements(myFunctionReference, elementToProcess, myGlobal);
    }

    @Override
    @NotNull
    public PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState typeState) {
      // When no argument info can be built for the element, it gets the analyzer's unknown state
      // instead of a PhpFunctionDfaState.
      PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, myGlobal);
      PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState dfaState =
        info != null ? new PhpFunctionDfaState(info.getArgumentName(), typeState, info) : createUnknownState();
      return dfaState;
    }

    @Override
    protected PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState computeStateFromConditionalGuard(PsiElement left,
                                                                                                     PsiElement right,
                                                                                                     IElementType operationType,
                                                                                                     boolean result) {
      // The bound reference wins; with none bound, the left operand of the comparison is used, but
      // only if it is itself a function reference.
      FunctionReference functionReference =
        myFunctionReference != null ? myFunctionReference : ObjectUtils.tryCast(left, FunctionReference.class);
      // The operator is upgraded only in global mode and only for == and !=. For example, f() ==
      // null becomes f() === null when every resolved f declares exactly one type other than
      // mixed, so the guard is then computed as an identity check.
      if (myGlobal &&
          functionReference != null &&
          (operationType == PhpTokenTypes.opEQUAL || operationType == PhpTokenTypes.opNOT_EQUAL)) {
        Collection<Function> functions = functionReference.multiResolveStrict(Function.class);
        // The isEmpty test is needed because ContainerUtil.all is true on an empty collection, and
        // an unresolved call must keep its loose operator.
        if (!functions.isEmpty() &&
            ContainerUtil.all(functions, function -> function.getDeclaredType().size() == 1 && !function.getDeclaredType().equals(PhpType.MIXED))) {
          operationType = operationType == PhpTokenTypes.opEQUAL ? PhpTokenTypes.opIDENTICAL : PhpTokenTypes.opNOT_IDENTICAL;
        }
      }
      return super.computeStateFromConditionalGuard(left, right, operationType, result);
    }
  }

  /**
   * Matches when the checked element is a function reference that yields argument info, and either
   * the bound reference yields no info or both argument names are equal; any other element never
   * matches.
   */
  private static boolean sameElements(@Nullable FunctionReference myReference, PsiElement checked, boolean global) {
    if (checked instanceof FunctionReference) {
      final PhpStateArgumentInfo infoChecked = PhpStateArgumentInfo.tryCreateInfo(checked, global);
      final PhpStateArgumentInfo infoMy = PhpStateArgumentInfo.tryCreateInfo(myReference, global);
      return (infoChecked != null) && (infoMy == null || infoChecked.getArgumentName().equals(infoMy.getArgumentName()));
    }
    return false;
  }

  public PhpDfaBasedFunctionAnalyzerProcessor(boolean reverse) {
    super(reverse);
  }

  @Override
  @NotNull
  protected PhpConditionDFAnalyzer<PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState> createAnalyzer(boolean stopOnNegations) {
    // The anchor is passed only when it is a function reference; otherwise the analyzer gets null
    // and matches any call that has argument info.
    return new PhpFunctionDfaBaseStateConditionDFAnalyzer(ObjectUtils.tryCast(myAnchor, FunctionReference.class),
                                                          stopOnNegations, myReverseBinaryExpression, myGlobal);
  }

  /**
   * Variable state named by the call's argument name that also carries the argument info it was
   * built from.
   */
  public static class PhpFunctionDfaState extends PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState
    implements PhpVariableDfaStateWithInfo {
    private final PhpStateArgumentInfo myInfo;

    public PhpFunctionDfaState(@Nullable CharSequence variableName,
                               @Nullable PhpDfaBasedTypeState state,
                               PhpStateArgumentInfo info) {
      super(variableName, state);
      this.myInfo = info;
    }

    @Override
    public PhpStateArgumentInfo getInfo() {
      return myInfo;
    }

    @Override
    public PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> copy(@Nullable PhpDfaBasedTypeState state) {
      // Keeps the same name and info and swaps only the type state, so the info is not lost when a
      // state is replaced.
      return new PhpFunctionDfaState(getVariableName(), state, myInfo);
    }
  }
}
