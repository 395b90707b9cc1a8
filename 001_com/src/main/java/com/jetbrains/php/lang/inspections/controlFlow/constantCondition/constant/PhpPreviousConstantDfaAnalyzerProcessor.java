/*
 * Looks back from a condition for earlier states of one named constant or class constant, anchored
 * on a reference to that constant inside the condition. createFromVariableName finds that anchor
 * by comparing each reference's constant name with the state's name, and returns no processor when
 * nothing matches. The anchor's constant name then drives sameVariableName, sameElement and the
 * analyzer from createAnalyzer. Without an anchor every state name counts. createProcessor copies
 * the processor with a new outer range and the same anchor, so nested processors stay on the same
 * constant.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.constant;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpDfaBasedNamedValueAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks back from a condition for what earlier conditions said about the same constant; a constant never changes, so
 * only the conditions count.
 */
public class PhpPreviousConstantDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {
  public PhpPreviousConstantDfaAnalyzerProcessor(@NotNull Project project,
                                                 String argumentName,
                                                 @NotNull PsiElement constantReference,
                                                 boolean stopOnNegations,
                                                 TextRange outerTextRange,
                                                 PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                 boolean global) {
    // The state's name is passed as both argument names, and the constant reference becomes the
    // base's anchor.
    super(project, argumentName, argumentName, stopOnNegations, outerTextRange, constantReference, currentState, global);
  }

  /** Constant state names start with "?" (see the constant's argument info). */
  public static boolean applicable(String stateVariableName) {
    // Only the prefix is tested; the name is not looked up as a constant.
    return stateVariableName.startsWith("?");
  }

  /** A processor anchored on the condition's reference to the constant of the state, or null when there is none. */
  public static @Nullable PhpPreviousConstantDfaAnalyzerProcessor createFromVariableName(@NotNull Project project,
                                                                                         String stateVariableName,
                                                                                         PsiElement condition,
                                                                                         boolean stopOnNegations,
                                                                                         TextRange outerTextRange,
                                                                                         PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                                                         boolean global) {
    // Takes the first PhpReference found for the condition whose constant name equals the state
    // name. true, false and null get no constant name, so they can never be picked.
    PhpReference reference = ContainerUtil.find(PhpPsiUtil.findChildrenNonStrict(condition, PhpReference.class),
                                                element -> stateVariableName.equals(PhpDfaBasedConstantAnalyzerProcessor.computeConstantName(element)));
    // With no matching reference the caller gets null instead of a processor without an anchor.
    return reference != null
           ? new PhpPreviousConstantDfaAnalyzerProcessor(project, stateVariableName, reference, stopOnNegations, outerTextRange, currentState, global)
           : null;
  }

  @Override
  protected boolean sameVariableName(@Nullable CharSequence name) {
    // Without an anchor any name matches. Otherwise the name must equal the anchor's constant
    // name, and an anchor whose constant name is null matches nothing, since equals(null) is
    // false.
    return myAnchor == null || name != null && name.toString().equals(PhpDfaBasedConstantAnalyzerProcessor.computeConstantName(myAnchor));
  }

  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    // Elements that are not named constants get a null name and are rejected before the name test.
    String name = PhpDfaBasedConstantAnalyzerProcessor.computeConstantName(element);
    return name != null && sameVariableName(name);
  }

  @Override
  protected PhpPreviousDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    // The anchor is passed on so the nested processor checks the same constant.
    return new PhpPreviousConstantDfaAnalyzerProcessor(myProject, myArgumentName, myAnchor, myStopOnNegations, outerRange, myCurrentState,
                                                       myGlobal);
  }

  @Override
  protected @NotNull PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // The analyzer names elements with computeConstantName and is limited to the anchor's constant
    // name.
    return new PhpDfaBasedNamedValueAnalyzerProcessor.NamedValueConditionDFAnalyzer(
      PhpDfaBasedConstantAnalyzerProcessor::computeConstantName, PhpDfaBasedConstantAnalyzerProcessor.computeConstantName(myAnchor), myGlobal,
      stopOnNegations, false);
  }

  @Override
  protected CharSequence computeVariableName(PsiElement variable) {
    return PhpDfaBasedConstantAnalyzerProcessor.computeConstantName(variable);
  }
}
