/*
 * Flags a PHP foreach whose body is a single if (no else or elseif) that compares the loop key or
 * value with == or === and whose body is a single return, and offers to rewrite the loop as an
 * in_array or array_key_exists call. The visitor rejects candidates step by step and checks the
 * statement shapes first. It then walks the control flow to make sure no foreach variable is read
 * after the return, and requires the iterated expression to have an array type. The quick fix
 * captures source text at registration time and swaps the whole foreach for a generated if
 * statement.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.intentions.PhpInvertIfIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpLoopCanBeReplacedWithStdFunctionCallsInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        if (foreach.getArray() == null) return;
        // Without a key, more than one foreach variable means the value is unpacked into several
        // variables, so no single variable stands for the element and the loop is skipped.
        if (foreach.getKey() == null && foreach.getVariables().size() > 1) return;

        If ifStatement = ObjectUtils.tryCast(PhpInvertIfIntention.getOnlyStatement(foreach.getStatement()), If.class);
        if (ifStatement == null || ifStatement.getElseBranch() != null || ifStatement.getElseIfBranches().length != 0) return;

        BinaryExpression condition = ObjectUtils.tryCast(ifStatement.getCondition(), BinaryExpression.class);
        if (condition == null || condition.getLeftOperand() == null || condition.getRightOperand() == null) return;

        final IElementType operationType = condition.getOperationType();
        if (operationType != PhpTokenTypes.opEQUAL && operationType != PhpTokenTypes.opIDENTICAL) return;

        PhpReturn phpReturn = ObjectUtils.tryCast(PhpInvertIfIntention.getOnlyStatement(ifStatement.getStatement()), PhpReturn.class);
        if (phpReturn == null) return;

        // When a key exists the comparison must involve the key and the fix uses array_key_exists;
        // otherwise it must involve the value and the fix uses in_array.
        Variable loopVariable = foreach.getKey() != null ? foreach.getKey() : foreach.getValue();
        final boolean leftOpIsLoopVariable = PhpPsiUtil.areElementsEquivalent(loopVariable, condition.getLeftOperand());
        if (!leftOpIsLoopVariable && !PhpPsiUtil.areElementsEquivalent(loopVariable, condition.getRightOperand())) return;

        // If code reached after the return reads a loop variable, deleting the loop would change
        // what that code sees, so nothing is reported.
        if(hasDependenciesOnForeachVariables(foreach, phpReturn)) return;

        if (!PhpType.isArray(PhpType.global(foreach.getArray()))) return;

        String functionName = foreach.getKey() != null ? "array_key_exists" : "in_array";
        // The needle is whichever operand is not the loop variable; for example, `$v === $x` with
        // value variable `$v` gives needle `$x`.
        final PsiElement needle =
          leftOpIsLoopVariable ? condition.getRightOperand() : condition.getLeftOperand();
        // The problem is anchored on the foreach's first child, which applyFix relies on to reach
        // the foreach through getParent. The strict flag is set only for in_array with ===, so
        // array_key_exists never receives a third argument.
        holder.registerProblem(
          foreach.getFirstChild(),
          PhpBundle.message("inspection.message.loop.can.be.replaced.with.0", functionName),
          new PhpReplaceWithStdFunctionCallFix(functionName, needle, foreach.getArray(), phpReturn,
                                               foreach.getKey() == null && operationType == PhpTokenTypes.opIDENTICAL)
        );
      }
    };
  }

  // Checks whether any foreach variable is read in the control flow following the return statement.
  private static boolean hasDependenciesOnForeachVariables(@NotNull ForeachStatement foreach, @NotNull PhpReturn phpReturn) {
    // When no control-flow instruction is found for the return, no dependency can be proven and
    // the loop counts as replaceable.
    PhpInstruction instruction = PhpUndefinedClassInspection.findNearestInstruction(phpReturn);
    if (instruction == null) {
      return false;
    }
    Set<String> foreachVariableNames = ContainerUtil.map2Set(foreach.getVariables(), variable -> variable.getName());
    Ref<Boolean> hasAccess = new Ref(false);
    // The walk covers instructions reachable from the return. Returning false from the processor
    // stops it at the first read of a foreach variable, after the flag has been set.
    PhpControlFlowUtil.processSuccessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        CharSequence variableName = instruction.getVariableName();
        // The set holds the names of every foreach variable, key included, so a read of either one
        // blocks the fix.
        if (foreachVariableNames.contains(variableName)) {
          hasAccess.set(true);
          return false;
        }
        return super.processAccessVariableInstruction(instruction);
      }
    });
    return hasAccess.get();
  }

  /**
   * Holds only the text of the needle, haystack and return, not PSI elements, so applyFix rebuilds
   * the code purely from these strings.
   */
  private static class PhpReplaceWithStdFunctionCallFix extends PsiUpdateModCommandQuickFix {
    private final String myFunctionName;
    private final String myNeedle;
    private final String myHaystack;
    private final String myReturn;
    private final boolean myStrict;

    private PhpReplaceWithStdFunctionCallFix(@NotNull String functionName,
                                             @NotNull PsiElement needle,
                                             @NotNull PsiElement haystack,
                                             @NotNull PhpReturn phpReturn,
                                             boolean strict) {
      this.myFunctionName = functionName;
      this.myNeedle = needle.getText();
      this.myHaystack = haystack.getText();
      this.myReturn = phpReturn.getText();
      this.myStrict = strict;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      // The family name includes the chosen function, so the in_array and array_key_exists fixes
      // show distinct labels.
      return PhpBundle.message("php.replace.with", myFunctionName + "()");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // With function in_array, needle $x, haystack $arr, return text "return true;" and strict
      // set, this yields `if (in_array($x, $arr, true)) { return true; }`.
      String pattern = myStrict ? "if (%s(%s, %s, true)) { %s }" : "if (%s(%s, %s)) { %s }";
      String replacement = String.format(pattern, myFunctionName, myNeedle, myHaystack, myReturn);

      If ifStatement = PhpPsiElementFactory.createPhpPsiFromText(project, If.class, replacement);
      // The element is the foreach's first child, so its parent is the foreach statement, and the
      // entire loop is replaced by the new if.
      element.getParent().replace(ifStatement);
    }
  }
}
