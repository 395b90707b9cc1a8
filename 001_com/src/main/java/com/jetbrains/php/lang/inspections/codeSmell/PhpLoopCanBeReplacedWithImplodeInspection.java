/*
 * Finds `foreach` loops whose only statement appends the loop value to an accumulator, written as
 * `$acc .= $v` or `$acc = $acc . $v`, where the accumulator was last assigned a string literal
 * before the loop. Both the visitor and the quick fix use getPrevAssignment, which walks control
 * flow backwards from the accumulator to its earlier write. The fix rebuilds the match from the
 * `foreach` itself and replaces the loop with one assignment that calls `implode('', ...)` on the
 * iterated array.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpLoopCanBeReplacedWithImplodeInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        // A null result means the loop body is not a single assignment, so nothing is reported.
        AssignmentExpression expression = PhpLoopCanBeReplacedWithStrRepeatInspection.getSingleExpression(foreach, AssignmentExpression.class);
        if (expression == null) return;

        Variable foreachValue = foreach.getValue();
        if (foreachValue == null) return;
        PhpPsiElement accVariable = expression.getVariable();
        if (accVariable == null) return;

        PhpPsiElement concatenatedValue = null;
        // A compound assignment counts only for `.=`; any other operator such as `+=` ends the
        // check.
        if (expression instanceof SelfAssignmentExpression) {
          if (((SelfAssignmentExpression)expression).getOperationType() != PhpTokenTypes.opCONCAT_ASGN) return;
          concatenatedValue = expression.getValue();
        }
        else {
          PsiElement expressionValue = expression.getValue();
          if (!(expressionValue instanceof ConcatenationExpression)) return;
          ConcatenationExpression simpleConcatenation = (ConcatenationExpression)expressionValue;
          PhpPsiElement leftOperand = ObjectUtils.tryCast(simpleConcatenation.getLeftOperand(), PhpPsiElement.class);
          // In the plain form the left side of the concatenation must be the accumulator itself,
          // so `$s = $s . $v` matches but `$s = $t . $v` does not.
          if (leftOperand == null || !PhpLangUtil.equalsVariableNames(accVariable.getName(), leftOperand.getName())) return;

          concatenatedValue = ObjectUtils.tryCast(simpleConcatenation.getRightOperand(), PhpPsiElement.class);
        }
        // The appended value must be the loop's value variable, so `$s .= $v . ','` or `$s .= $k`
        // is not reported.
        if (concatenatedValue == null || !PhpLangUtil.equalsVariableNames(foreachValue.getName(), concatenatedValue.getName())) return;

        Ref<Boolean> hasReadAccesses = new Ref<>(false);
        AssignmentExpression prevAssignment = getPrevAssignment(accVariable, expression, hasReadAccesses);
        // The earlier write must assign a string literal, such as `$s = '';`, or no problem is
        // reported.
        if (prevAssignment == null || !(prevAssignment.getValue() instanceof StringLiteralExpression)) return;

        // The problem sits on the loop's first child, and applyFix relies on this by taking that
        // element's parent as the `foreach`.
        holder.registerProblem(foreach.getFirstChild(), PhpBundle.message("inspection.message.for.loop.can.be.replaced.with.implode"),
                               PhpReplaceWithImplodeCallQuickFix.INSTANCE);
      }

    };
  }

  /**
   * A stateless fix shared through INSTANCE; it recomputes everything from the PSI rather than
   * keeping data from the inspection.
   */
  private static class PhpReplaceWithImplodeCallQuickFix extends PsiUpdateModCommandQuickFix {
    static final LocalQuickFix INSTANCE = new PhpReplaceWithImplodeCallQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.implode.call");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      ForeachStatement foreach = (ForeachStatement)element.getParent();
      AssignmentExpression expression = PhpLoopCanBeReplacedWithStrRepeatInspection.getSingleExpression(foreach, AssignmentExpression.class);
      if (expression == null) return;
      PhpPsiElement accVariable = expression.getVariable();
      PsiElement foreachArray = foreach.getArray();
      if (accVariable == null || foreachArray == null) return;

      // Set to true by getPrevAssignment when the accumulator is read between its earlier
      // assignment and the loop, so the initializer must be kept.
      Ref<Boolean> leaveInitializer = new Ref<>(false);
      AssignmentExpression assignment = getPrevAssignment(accVariable, expression, leaveInitializer);
      if (assignment == null) return;
      // With no such read the initializer statement is removed and its value is folded into the
      // new assignment.
      if (!leaveInitializer.get()) {
        assignment.getParent().delete();
      }

      // Built before the replacement and after the deletion, while assignment.getValue() is still
      // readable as text from the removed statement.
      String implodeCallText = buildImplodeCall(accVariable, assignment.getValue(), foreachArray, leaveInitializer.get());

      PsiElement implodeCall = PhpPsiElementFactory.createPhpPsiFromText(project, AssignmentExpression.class, implodeCallText);
      // The created assignment's parent, the whole statement, takes the place of the loop.
      foreach.replace(implodeCall.getParent());
    }

    /**
     * For `$s = 'a'; foreach ($xs as $x) $s .= $x;` with no reads in between, this gives
     * `$s='a'.implode('', $xs);`.
     */
    private static String buildImplodeCall(PsiElement accVariable, PhpPsiElement initValue, PsiElement foreachArray, boolean hasInitializer) {

      // When the initializer stays, the result is appended to it, as in `$s.=implode('', $xs);`.
      if (hasInitializer) {
        return accVariable.getText() + ".=implode('', " + foreachArray.getText() + ");";
      }

      String implodeCall = accVariable.getText() + "=";
      // An empty string initializer is not prefixed, giving `$s=implode('', $xs);` instead of
      // `$s=''.implode(...)`.
      if (initValue != null && !PhpConcatenationWithEmptyStringCanBeInlinedInspection.isEmptyStringLiteral(initValue)) {
        implodeCall += initValue.getText() + ".";
      }
      return implodeCall + "implode('', " + foreachArray.getText() + ");";
    }
  }

  /**
   * Returns the nearest earlier assignment to variable outside anchor, found by walking access
   * instructions backwards; returns null when the variable has no access instruction or no such
   * write is reached.
   */
  public static @Nullable AssignmentExpression getPrevAssignment(PhpPsiElement variable, AssignmentExpression anchor, Ref<Boolean> hasReadAccesses) {
    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction == null) return null;

    Ref<AssignmentExpression> prevAssignment = new Ref<>();
    PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PhpAccessInstruction.Access access = instruction.getAccess();

        // Reads keep the walk going; only reads outside anchor, such as the `$s` in `echo $s;`
        // before the loop, set the flag.
        if (access.isRead()) {
          if (!anchor.getTextRange().contains(instruction.getAnchor().getTextRange())) {
            // condition for concatenation with initializer
            hasReadAccesses.set(true);
          }
          return true;
        }
        else if (access.isWrite()) {
          // condition for concatenation without initializer
          if (anchor.getTextRange().contains(instruction.getAnchor().getTextRange())) return true;

          // The first write outside anchor ends the walk, and its enclosing assignment becomes the
          // result.
          Variable variable = ObjectUtils.tryCast(instruction.getAnchor(), Variable.class);
          prevAssignment.set(PhpPsiUtil.getParentOfClass(variable, AssignmentExpression.class));
          return false;
        }

        // Any access that is neither read nor write also stops the walk, leaving the result empty
        // unless a write was recorded.
        return false;
      }
    });

    return prevAssignment.get();
  }
}
