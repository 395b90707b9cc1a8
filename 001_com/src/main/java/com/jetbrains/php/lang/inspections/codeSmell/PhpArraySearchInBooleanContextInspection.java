/*
 * Detects array_search results that are used only to test whether a value was found, and offers to
 * replace them with in_array or !in_array. A result qualifies when it is compared strictly with
 * false, directly or through parentheses, or when it is assigned to a variable whose every later
 * read is such a comparison. getInArrayNegation and getNegationFromFalseComparisonContext call
 * each other to climb through parentheses. The variable case walks control-flow successors in
 * allVariableUsagesAreInFalseComparisonContext, which calls getInArrayNegation again with
 * assignment checks off. The quick fix replaces either the whole comparison or, when the result is
 * assigned, only the call.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpNamedArgumentsWithChangedOrderInspection;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.PhpUnitReplaceAssertMethodReferenceQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("SimplifiableIfStatement")
public final class PhpArraySearchInBooleanContextInspection extends PhpInspection {

  /**
   * Only === and !== are accepted; a loose `== false` would also be true for a found index 0.
   */
  private static final TokenSet STRICT_COMPARISON = TokenSet.create(PhpTokenTypes.opIDENTICAL, PhpTokenTypes.opNOT_IDENTICAL);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "array_search")) return;

        // TRUE means `=== false` (not found, so !in_array), FALSE means `!== false` or the
        // variable case (plain in_array), and null means the result is not used only as a
        // found/not-found test.
        Boolean inArrayNegated = getInArrayNegation(reference, true);
        if (inArrayNegated == null) return;

        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) return;

        // The code climbs out of any parentheses. If the outermost expression is an assigned
        // value, only the call is replaced and the variable then holds a boolean. Otherwise the
        // parent is the strict comparison, which is replaced whole; for example,
        // `(array_search($x, $a)) !== false` becomes `in_array($x, $a)`.
        PsiElement comparedElement = reference;
        while (comparedElement.getParent() instanceof ParenthesizedExpression) comparedElement = comparedElement.getParent();
        PsiElement elementToReplace = comparedElement.getParent() instanceof AssignmentExpression ? reference : comparedElement.getParent();
        holder.problem(nameNode.getPsi(), PhpBundle.message("inspection.message.can.be.replaced.with.in.array.call", inArrayNegated ? "!in_array" : "in_array"))
          .fix(new PhpReplaceWithInArrayCallQuickFix(reference, elementToReplace, inArrayNegated))
          .register();
      }
    };
  }

  @Nullable
  private static Boolean getInArrayNegation(PsiElement element, boolean checkVariablesAssignment) {
    AssignmentExpression assignment = (AssignmentExpression)PhpPsiUtil
      .getParentByCondition(element, false, AssignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
    // The element must itself be the right-hand side; the flag is false when this is reached from
    // a variable read, so the analysis never follows a second assignment.
    if (assignment != null && assignment.getValue() == element && checkVariablesAssignment) {
      PsiElement parent = assignment.getParent();
      // The assignment must make up the whole statement, as in `$pos = array_search(...);`. A
      // nested form such as `if ($pos = array_search(...))` returns null here rather than falling
      // through.
      if (!(parent instanceof StatementImpl) || parent.getChildren().length != 1 || parent.getFirstChild() != assignment) return null;

      Variable variable = ObjectUtils.tryCast(assignment.getVariable(), Variable.class);
      PhpAccessVariableInstruction instruction =
        variable != null ? PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class) : null;
      if (instruction != null) {
        // FALSE (plain in_array) is returned because in_array yields true or false. Later `$pos
        // !== false` and `$pos === false` checks therefore keep their meaning after only the call
        // is swapped.
        return allVariableUsagesAreInFalseComparisonContext(variable, instruction) ? Boolean.FALSE : null;
      }
    }

    return getNegationFromFalseComparisonContext(element, checkVariablesAssignment);
  }

  @Nullable
  private static Boolean getNegationFromFalseComparisonContext(PsiElement element, boolean checkVariablesAssignment) {
    PsiElement parent = element.getParent();
    if (parent instanceof ParenthesizedExpression) {
      return getInArrayNegation(parent, checkVariablesAssignment);
    }

    if (parent instanceof BinaryExpression) {
      IElementType operationType = ((BinaryExpression)parent).getOperationType();
      if (STRICT_COMPARISON.contains(operationType)) {
        PsiElement leftOperand = ((BinaryExpression)parent).getLeftOperand();
        PsiElement rightOperand = ((BinaryExpression)parent).getRightOperand();
        // The code takes the operand on the other side of the element; it is null if the element
        // is neither operand.
        PsiElement oppositeOperand = leftOperand == element ? rightOperand : rightOperand == element ? leftOperand : null;
        if (PhpLangUtil.isFalse(oppositeOperand)) {
          // `=== false` tests for "not found", so it maps to negated (TRUE); `!== false` maps to
          // FALSE.
          return operationType == PhpTokenTypes.opIDENTICAL;
        }
      }
    }

    return null;
  }

  /**
   * Walks the control flow forward from the assignment's write and inspects accesses to the same
   * variable name. The result is true only when at least one read exists and no read falls outside
   * a strict false comparison. A variable that is assigned but never read is therefore not
   * reported.
   */
  private static boolean allVariableUsagesAreInFalseComparisonContext(Variable variable, PhpAccessVariableInstruction instruction) {
    Ref<Boolean> nonBooleanContextExists = new Ref<>(false);
    Ref<Boolean> usagesExists = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variable.getName()) &&
            instruction.getAnchor() != variable) {
          // At a write of the same name the processor returns false, so reads after it, which
          // would see a different value, are not examined.
          if (!instruction.getAccess().isRead()) return false;

          usagesExists.set(true);

          // Passing false means a read inside another assignment, such as `$b = $pos;`, yields
          // null and counts as a non-boolean use.
          if (getInArrayNegation(instruction.getAnchor(), false) == null) {
            nonBooleanContextExists.set(true);
            return false;
          }
        }
        return true;
      }
    });

    return !nonBooleanContextExists.get() && usagesExists.get();
  }

  private static class PhpReplaceWithInArrayCallQuickFix extends PsiUpdateModCommandAction<PsiElement> {
    private final boolean myInArrayNegated;
    /**
     * The call is kept through a smart pointer rather than as the element to replace. Invoke does
     * nothing if the pointer no longer yields an element.
     */
    private final @NotNull SmartPsiElementPointer<FunctionReference> myFunctionPointer;

    private PhpReplaceWithInArrayCallQuickFix(FunctionReference reference, PsiElement elementToReplace, boolean inArrayNegated) {
      super(elementToReplace);
      myFunctionPointer = SmartPointerManager.createPointer(reference);
      myInArrayNegated = inArrayNegated;
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement elementToReplace, @NotNull ModPsiUpdater updater) {
      FunctionReference arraySearchCall = myFunctionPointer.getElement();
      if (arraySearchCall == null) return;

      ParameterList parameterList = arraySearchCall.getParameterList();
      if (parameterList == null) return;

      Project project = context.project();
      // Named arguments are put into positional order and their names removed, so the parameter
      // list text can be copied into a positional in_array call.
      PhpNamedArgumentsWithChangedOrderInspection.sortNamedArguments(project, parameterList);

      PhpUnitReplaceAssertMethodReferenceQuickFix.dropNameIdentifiers(parameterList);

      String functionReferenceText = "in_array(" + parameterList.getText() + ")";
      // The parameter text is reused verbatim; with negation, `array_search($x, $a) === false`
      // becomes `!in_array($x, $a)`.
      elementToReplace.replace(PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, myInArrayNegated ? "!" + functionReferenceText : functionReferenceText));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.in.array.call");
    }

  }

}
