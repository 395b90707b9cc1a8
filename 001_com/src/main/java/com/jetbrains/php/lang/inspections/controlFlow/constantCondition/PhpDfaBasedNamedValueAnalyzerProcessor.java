package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the state of one kind of value that a function names (e.g. a constant by its signature, a cast by its
 * type and the value cast); an element the function gives no name is not of the kind.
 */
public class PhpDfaBasedNamedValueAnalyzerProcessor extends PhpInitialDfaBasedTypeStateAnalyzer<PhpVariableDfaState> {
  private final Function<PsiElement, String> myNamer;

  protected PhpDfaBasedNamedValueAnalyzerProcessor(boolean reverseBinaryExpression, @NotNull Function<PsiElement, String> namer) {
    super(reverseBinaryExpression);
    myNamer = namer;
  }

  @Override
  protected boolean sameVariableName(CharSequence name) {
    // Names are compared as strings, because a CharSequence need not equal a String with the same
    // characters.
    return myAnchor == null || name.toString().equals(myNamer.apply(myAnchor));
  }

  @Override
  protected final @NotNull PhpConditionDFAnalyzer<PhpVariableDfaState> createAnalyzer(boolean stopOnNegations) {
    // The name comes from the anchor when the analyzer is made. An anchor the namer gives no name
    // makes the analyzer take every value, while sameVariableName then rejects every result.
    return new NamedValueConditionDFAnalyzer(myNamer, myAnchor == null ? null : myNamer.apply(myAnchor), myGlobal, stopOnNegations,
                                             myReverseBinaryExpression);
  }

  /** The condition analyzer for the values a function names: every such value when no name is given, else those of the name. */
  public static final class NamedValueConditionDFAnalyzer extends PhpPreviousDfaBaseStateConditionDFAnalyzer {
    private final Function<PsiElement, String> myNamer;
    private final @Nullable String myName;

    public NamedValueConditionDFAnalyzer(@NotNull Function<PsiElement, String> namer, @Nullable String name, boolean global,
                                         boolean stopOnNegations, boolean reverseBinaryExpression) {
      super(global, stopOnNegations, reverseBinaryExpression);
      myNamer = namer;
      myName = name;
    }

    @Override
    public @NotNull PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState state) {
      String name = myNamer.apply(element);
      // An element of another kind gets the unknown state, which processCondition discards.
      return name != null ? new PhpVariableDfaState(name, state) : createUnknownState();
    }

    @Override
    protected boolean needToProcessElement(PsiElement elementToProcess) {
      String name = myNamer.apply(elementToProcess);
      // With an anchor, only values of exactly that name are processed, matched case-sensitively.
      return name != null && (myName == null || myName.equals(name));
    }
  }
}
