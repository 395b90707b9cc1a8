/*
 * Infers a type state for one named variable, or for every variable when the name is null, by
 * processing control-flow instructions, then uses that state to narrow a type through apply.
 * processInstruction checks each instruction against a caller-given stop set before deferring to
 * the superclass. The overridden hooks supply the unknown and empty states, the way two states
 * merge into an ambiguous one, and the analyzer that reads conditions for the variable. That
 * analyzer is a private subclass that filters condition elements by variable name.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaBasedTypeStateInferredAnalyzerProcessor
    extends PhpDfaBasedAnalyzerProcessor<PhpDfaBasedTypeState, PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState> {

  /**
   * Passed on to every condition analyzer this processor creates.
   */
  protected boolean myGlobal;
  protected final boolean myStopOnNegations;
  private final Collection<PhpInstruction> myInstructionsToStop;

  public PhpDfaBasedTypeStateInferredAnalyzerProcessor(@Nullable CharSequence name,
                                                       @Nullable PsiElement variable,
                                                       boolean global,
                                                       boolean stopOnNegations,
                                                       Collection<PhpInstruction> instructionsToStop) {
    super(name, variable);

    myGlobal = global;
    myStopOnNegations = stopOnNegations;
    myInstructionsToStop = instructionsToStop;
  }

  @Override
  public boolean processInstruction(final PhpInstruction instruction) {
    // Reaching any instruction in the stop set marks the result ambiguous and halts traversal
    // instead of processing that instruction; the set must be non-null, since contains is called
    // on it directly.
    if (myInstructionsToStop.contains(instruction)) {
      myAmbiguous = true;
      haltTraversal();
      return false;
    }
    return super.processInstruction(instruction);
  }

  @NotNull
  @Override
  protected PhpDfaBasedTypeState getUnknown() {
    return PhpDfaBasedTypeState.UNKNOWN;
  }

  @Override
  public boolean isUnknown(@NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> state) {
    // A wrapped state counts as unknown when its inner state matches the UNKNOWN constant through
    // is.
    return state.getState().is(getUnknown());
  }

  @Override
  @NotNull
  public PhpDfaBaseStateConditionDFAnalyzer createAnalyzer() {
    return createAnalyzer(myStopOnNegations);
  }

  @NotNull
  protected PhpDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // The flag is a parameter rather than the field, so a subclass can build an analyzer with a
    // different negation setting than this processor holds.
    return new PhpVariableDfaBaseStateConditionDFAnalyzer(myVariableName, myGlobal, stopOnNegations);
  }

  @Override
  protected @NotNull PhpAmbiguousCompositeTypeState createAmbiguousState(PhpDfaBasedTypeState first, PhpDfaBasedTypeState second) {
    return new PhpAmbiguousCompositeTypeState(first, second);
  }

  @Override
  protected @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> getEmpty() {
    return PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState.EMPTY;
  }

  public PhpType apply(PhpType type) {
    PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state = getState();
    // With no recorded state the type comes back unchanged; otherwise the inferred state narrows
    // it.
    return state != null ? state.getState().applyType(type) : type;
  }

  private static final class PhpVariableDfaBaseStateConditionDFAnalyzer extends PhpDfaBaseStateConditionDFAnalyzer {
    @Nullable
    private final CharSequence myVariableName;

    private PhpVariableDfaBaseStateConditionDFAnalyzer(@Nullable CharSequence variableName, boolean global, boolean stopOnNegations) {
      super(global, stopOnNegations);
      myVariableName = variableName;
    }

    @Override
    protected boolean tryUnwrapArrayAccessExistenceCheck() {
      // Opts in to unwrapping array-access existence checks for every condition this analyzer
      // handles.
      return true;
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      // Only Variable elements are processed; a null name accepts any variable, otherwise names
      // are compared with PHP variable-name rules.
      return elementToProcess instanceof Variable &&
             (myVariableName == null || PhpLangUtil.equalsVariableNames(((Variable)elementToProcess).getName(), myVariableName));
    }
  }
}
