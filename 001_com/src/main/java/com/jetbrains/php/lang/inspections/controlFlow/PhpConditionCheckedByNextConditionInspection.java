/*
 * Reports a condition operand that a later condition on the same variable already makes redundant,
 * for example the left side of an && whose right side implies it. Binary && and || expressions
 * without side effects are checked directly. A simple if whose only statement is another simple if
 * or a while is treated as outer condition && inner condition. Both sides are flattened into the
 * operator's operands, and the data-flow states each right operand establishes are found first.
 * Each left operand is then analysed with that state in place, and the first left operand found
 * covered is reported.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpStrictVariableDfaState;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeSmell.PhpInstanceofIsAlwaysTrueInspection;
import com.jetbrains.php.lang.inspections.codeSmell.PhpTernaryExpressionCanBeReplacedWithConditionInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpInitialDfaBasedTypeStateAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConditionCheckedByNextConditionInspection  extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        doCheck(expression.getOperationType(), expression.getLeftOperand(), expression.getRightOperand());
      }

      @Override
      public void visitPhpIf(If ifStatement) {
        // With an else or elseif branch on the outer if, the nested pair is not equivalent to one
        // && condition, so only simple ifs are paired.
        if(! isSimpleIf(ifStatement)) {
          return;
        }
        var statement = ifStatement.getStatement();
        // A braced body counts only when it holds a single statement; a null from getOnlyStatement
        // or a non-control statement fails the cast and ends the check.
        var innerControlStatement = ObjectUtils.tryCast(statement instanceof GroupStatement
                                                        ? (((GroupStatement) statement).getOnlyStatement())
                                                        : statement, ControlStatement.class);
        // An inner if must be simple too; a while needs no such test because its condition is only
        // reached once the outer condition held.
        if (innerControlStatement instanceof If && isSimpleIf((If) innerControlStatement)
            ||
            innerControlStatement instanceof While) {
          // The pair is checked as if written outer && inner, so the outer condition plays the
          // left operand.
          doCheck(PhpTokenTypes.opAND, ifStatement.getCondition(), innerControlStatement.getCondition());
        }
      }


      private static boolean isSimpleIf(If innerOnlyIf) {
        return innerOnlyIf != null && innerOnlyIf.getElseIfBranches().length == 0 && innerOnlyIf.getElseBranch()== null;
      }

      private void doCheck(IElementType type, PsiElement leftOperand, PsiElement rightOperand) {
        // Only && and || are handled, and only when neither side may have side effects, since the
        // fix may delete the reported operand.
        if ((type == PhpTokenTypes.opAND || type == PhpTokenTypes.opOR)
            && !PhpSideEffectDetector.canContainSideEffect(leftOperand)
            && !PhpSideEffectDetector.canContainSideEffect(rightOperand)) {
          PsiElement right = PhpPsiUtil.unparenthesize(rightOperand);
          if (right == null) {
            return;
          }
          // For && the right operand is assumed true when its states are found; for || it is
          // assumed false, and isChecked then tests exclusion instead of coverage.
          boolean isTrue = (type == PhpTokenTypes.opAND);
          // In a && (b && c) each of b and c is tried on its own; the first report ends the whole
          // check, so each call registers at most one problem.
          for (PsiElement rightPart : splitByToken(right, type)) {
            for (PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> rightState : findStates(rightPart, isTrue)) {
              if (doCheck(leftOperand, type, rightPart, isTrue, rightState)) {
                return;
              }
            }
          }
        }
      }

      // Tries each flattened left operand against one state established by a right operand and
      // reports the first one found covered; returning true tells the caller to stop.
      private boolean doCheck(@Nullable PsiElement leftOperand,
                              @Nullable IElementType operationType,
                              PsiElement right,
                              boolean isTrue,
                              PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> rightState) {
        if (rightState == null) {
          return false;
        }
        for (PsiElement left : splitByToken(leftOperand, operationType)) {
          if (stateFromLeftElementWillBeCheckedInRightState(left, isTrue, rightState, false)
                        || stateFromLeftElementWillBeCheckedInRightState(left, isTrue, rightState, true)) {

            // Problem and fixes target the outermost parenthesised form of the operand, so the fix
            // choice below sees its real parent.
            PsiElement element = PhpTernaryExpressionCanBeReplacedWithConditionInspection.skipParentParenthesis(left);

            // Inside a binary expression the operand can be deleted, e.g. a in a && b; otherwise,
            // as for an outer if condition, the fix for a constantly true condition is used.
            LocalQuickFix fix = element.getParent() instanceof BinaryExpression
                                ? LocalQuickFix.from(
                                  new PhpInstanceofIsAlwaysTrueInspection.PhpDeleteBinaryOperandQuickFix(element))
                                : PhpInstanceofIsAlwaysTrueInspection.getFixInternal(PhpExpressionAlwaysConstantEvaluator.ConstantValue.TRUE, element);


            ModCommandAction navigateFix =
              isOnTheFly
              ? new MyPhpShowCauseInstructionQuickFix(right, left)
              : null;

            holder.problem(element, PhpBundle.message("inspection.message.will.be.covered.by", right.getText()))
              .fix(fix)
              .maybeFix(navigateFix)
              .register();
            return true;
          }
        }
        return false;
      }

      // Asks whether the left operand, read plainly or negated, yields a state on the same
      // variable that the right state covers. The right state is wrapped without an instruction
      // and handed to a previous-condition analyzer built for the left operand. A null analyzer
      // means the left operand cannot be analysed this way.
      private boolean stateFromLeftElementWillBeCheckedInRightState(PsiElement left,
                                                                    boolean isTrue,
                                                                    PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> rightState,
                                                                    boolean negations) {
        var state = PhpDfaBasedAnalyzerProcessor.wrapWithInstruction(null, rightState);
        PhpPreviousDfaAnalyzerProcessor analyzer =
          PhpConditionAlreadyCheckedInspection.createPreviousAnalyzer(left, state, negations, TextRange.EMPTY_RANGE, true);
        if (analyzer == null) {
          return false;
        }
        PhpPreviousDfaBaseStateConditionDFAnalyzer dfaAnalyzer = analyzer.createAnalyzer();
        dfaAnalyzer.preserveStatesInAmbiguousStates();


        var leftState = dfaAnalyzer.performDFA(left, true);
        var leftDfaState = leftState.getState();
        var rightDfaState = rightState.getState();
        // An isset or emptiness style left check is not reported unless the right state is of one
        // of those kinds too.
        if (isLightAccess(leftDfaState) && !isLightAccess(rightDfaState)) {
          return false;
        }
        // Identical states are not reported, and both states must name the same variable, so a
        // check on $a never counts as covered by one on $b.
        return !analyzer.isUnknown(leftState) && !leftDfaState.is(rightDfaState) &&
               StringUtil.equals(rightState.getVariableName(), leftState.getVariableName()) &&
               isChecked(holder.getProject(), leftDfaState, rightDfaState, isTrue);
      }
    };
  }

  /**
   * True only for the four isset and emptiness states, compared by identity.
   */
  private static boolean isLightAccess(PhpDfaBasedTypeState leftDfaState) {
    return leftDfaState == PhpStrictVariableDfaState.ISSET ||
           leftDfaState == PhpCompositeTypeState.NOT_EMPTY_CHECK ||
           leftDfaState == PhpDfaBaseStateConditionDFAnalyzer.NOT_ISSET ||
           leftDfaState == PhpPreviousDfaBaseStateConditionDFAnalyzer.EMPTY_CHECK_STATE;
  }

  /**
   * Flattens an element into the operands joined by the given operator, dropping parentheses: (a
   * && b) && c with opAND gives a, b, c, while a || b with opAND stays one element. Null after
   * unparenthesizing gives an empty list.
   */
  private static Collection<PsiElement> splitByToken(PsiElement element, IElementType type) {
    element = PhpPsiUtil.unparenthesize(element);
    if (element == null) {
      return Collections.emptyList();
    }
    if (element instanceof BinaryExpression && ((BinaryExpression)element).getOperationType() == type) {
      Collection<PsiElement> res = new ArrayList<>();
      res.addAll(splitByToken(((BinaryExpression)element).getLeftOperand(), type));
      res.addAll(splitByToken(((BinaryExpression)element).getRightOperand(), type));

      return res;
    }
    return Collections.singleton(element);
  }

  /**
   * Two pairs are rejected first; beyond them, && needs the right state covered by the left one
   * and || needs it excluded by the left one.
   */
  private static boolean isChecked(@NotNull Project project,
                                   PhpDfaBasedTypeState left,
                                   PhpDfaBasedTypeState right,
                                   boolean isTrue) {
    // A not-primitive left state is never reported against a right state that compares to a class.
    if (left == PhpDfaDelegateBasedTypeState.NOT_PRIMITIVE && right instanceof PhpDfaBaseStateConditionDFAnalyzer.PhpClassEqualToState
        || mayBeTypedCallGuard(left, right)) {
      return false;
    }
    return isTrue ? right.coveredBy(project, left, true) : right.excludedBy(project, left, true);
  }

  /**
   * Matches a left not-null check made through a primitive type checker paired with a right
   * function call that has a parameter whose declared type overlaps the checked type; such pairs
   * are not reported.
   */
  private static boolean mayBeTypedCallGuard(PhpDfaBasedTypeState left, PhpDfaBasedTypeState right) {
    return left instanceof PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker
           && right instanceof PhpDfaBaseStateConditionDFAnalyzer.PhpFunctionCallDfaState &&
           hasTypedParameterWithTypeCheckerName(((PhpDfaBaseStateConditionDFAnalyzer.PhpFunctionCallDfaState)right).getCall(),
                                                ((PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker)left)
                                                  .getPrimitiveTypeCheckerName());
  }

  private static boolean hasTypedParameterWithTypeCheckerName(FunctionReference call, String typeCheckerName) {
    // A checker name with no type contract gives false; otherwise the parameters of every strictly
    // resolved function are scanned for a declared type that intersects the contract type.
    var typeContract = PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(typeCheckerName);

    return typeContract != null && call.multiResolveStrict(Function.class).stream()
                                     .flatMap(f -> Arrays.stream(f.getParameters()))
                                     .anyMatch(p -> PhpType.intersects(p.getDeclaredType(), typeContract.getType()));
  }

  /**
   * Collects the states an operand establishes when it evaluates to result, running a fresh
   * analyzer from each initial-state processor and keeping only states that processor does not
   * call unknown. An empty result means the caller skips the operand.
   */
  private static Collection<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> findStates(PsiElement operand,
                                                                                                               boolean result) {
    Collection<PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> res = new ArrayList<>();

    for (PhpInitialDfaBasedTypeStateAnalyzer<?> processor: PhpConditionAlreadyCheckedInspection.createProcessorsToFindInitialState()) {
      PhpConditionDFAnalyzer<? extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState>> analyzer =
        processor.createAnalyzer();
      PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> state = analyzer.performDFA(operand, result);
      if (!processor.isUnknown(state)) {
        res.add(state);
      }
    }

    return res;
  }

  /**
   * Navigates to the right operand that caused the report, with a hint naming the left operand it
   * fully contains.
   */
  private static class MyPhpShowCauseInstructionQuickFix extends PhpNavigateToElementQuickFix {
    private MyPhpShowCauseInstructionQuickFix(@NotNull PsiElement rightElement, PsiElement leftElement) {
      super(rightElement, PhpBundle.message("intention.family.name.navigate.to.cause"),
            PhpBundle.message("hint.evaluation.fully.contains", leftElement.getText()));
    }
  }
}
