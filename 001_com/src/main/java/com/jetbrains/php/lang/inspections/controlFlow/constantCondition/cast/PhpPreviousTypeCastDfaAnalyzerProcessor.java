/*
 * Looks back from a condition for earlier states of one cast expression of a tracked value,
 * matching states and PSI elements by the cast's state name from computeCastName rather than by an
 * anchor element. The constructor hands the base no anchor and adds the cast info's dependency
 * checkers. Each nested processor from createProcessor is a copy with a new outer range that keeps
 * the same info, current state and global flag. The condition analyzer from createAnalyzer names
 * elements with computeCastName and is limited to this one cast's name.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.cast;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpDfaBasedNamedValueAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks back from a condition for what earlier conditions said about the same cast of a tracked value, such as
 * (int)$a; a change of the value makes the earlier state unknown.
 */
public class PhpPreviousTypeCastDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {
  /**
   * The cast's argument info. Its name keys every name test here, and the same instance goes
   * unchanged into each processor built by createProcessor.
   */
  private final PhpStateArgumentInfo.PhpTypeCastArgumentInfo myInfo;

  public PhpPreviousTypeCastDfaAnalyzerProcessor(@NotNull Project project,
                                                 String argumentName,
                                                 boolean stopOnNegations,
                                                 TextRange outerTextRange,
                                                 @NotNull PhpStateArgumentInfo.PhpTypeCastArgumentInfo info,
                                                 PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                 boolean global) {
    // The info's name goes first and the caller's argumentName second, with a null anchor, so
    // matching relies on the overrides below and not on an element.
    super(project, info.getArgumentName(), argumentName, stopOnNegations, outerTextRange, null, currentState, global);
    myInfo = info;
    // The union keeps the checkers the base constructor already set and adds the cast info's own,
    // so neither set replaces the other.
    myStateDependenciesCheckers = ContainerUtil.union(myStateDependenciesCheckers, info.doGetStateDependenciesCheckers(true));
  }

  @Override
  protected boolean sameVariableName(@Nullable CharSequence name) {
    // A null name never matches. contentEquals compares characters, so a CharSequence that is not
    // a String still matches an equal cast name.
    return name != null && myInfo.getArgumentName().contentEquals(name);
  }

  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    // computeCastName gives null for anything that is not a cast of a tracked value, and
    // equals(null) is false, so such elements never match.
    return myInfo.getArgumentName().equals(PhpDfaBasedTypeCastAnalyzerProcessor.computeCastName(element));
  }

  @Override
  protected PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    return new PhpPreviousTypeCastDfaAnalyzerProcessor(myProject, myArgumentName, myStopOnNegations, outerRange, myInfo, myCurrentState,
                                                       myGlobal);
  }

  @Override
  protected @NotNull PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // The analyzer names each element with computeCastName and is limited to this processor's cast
    // name.
    return new PhpDfaBasedNamedValueAnalyzerProcessor.NamedValueConditionDFAnalyzer(PhpDfaBasedTypeCastAnalyzerProcessor::computeCastName,
                                                                                    myInfo.getArgumentName(), myGlobal, stopOnNegations, false);
  }

  @Override
  protected CharSequence computeVariableName(PsiElement variable) {
    return PhpDfaBasedTypeCastAnalyzerProcessor.computeCastName(variable);
  }
}
