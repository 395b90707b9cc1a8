/*
 * Flags assignments of the form $a[count($a)] = expr; that stand as their own statement and offers
 * to rewrite them as $a[] = expr. The visitor filters the array access by its shape.
 * isConvertibleCountCall and isCountNormalMode then confirm that the index is a global count of
 * that same variable or field. The fix's replacement text is built once, when the problem is
 * registered.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpRedundantAssignmentToPromotedFieldInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpStrFunctionsInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayAppendUsingCountInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(@NotNull ArrayAccessExpression arrayAccessExpression) {
        AssignmentExpression assignment = ObjectUtils.tryCast(arrayAccessExpression.getParent(), AssignmentExpression.class);
        // Only the left side of an assignment that has a right side qualifies, so a read such as
        // $x = $a[count($a)] is ignored.
        if (assignment == null || assignment.getVariable() != arrayAccessExpression || assignment.getValue() == null) return;
        if (!PhpRedundantAssignmentToPromotedFieldInspection.isSingleStatement(assignment.getParent())) return;
        ArrayIndex index = arrayAccessExpression.getIndex();
        if (index == null) return;
        PhpPsiElement array = arrayAccessExpression.getValue();
        // The array must be a variable or field reference, such as $list or $this->items; calls
        // and nested subscripts are skipped.
        if (!(array instanceof Variable) && !(array instanceof FieldReference)) return;

        FunctionReference reference = ObjectUtils.tryCast(index.getValue(), FunctionReference.class);
        if (reference == null || !isConvertibleCountCall(reference, array)) return;

        holder.problem(arrayAccessExpression, PhpBundle.message("inspection.message.count.used.as.array.index.to.append.element"))
          .fix(new PhpReplaceWithEmptyIndexOperator(assignment, array))
          .register();
      }
    };
  }

  private static boolean isConvertibleCountCall(FunctionReference reference, PsiElement array) {
    // Accepts count with one argument equivalent to the array, or with two when the second is the
    // normal mode. count($a, COUNT_RECURSIVE) and a count of a different array are rejected.
    if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "count")) return false;

    PsiElement[] parameters = reference.getParameters();
    if (parameters.length == 1) return PhpPsiUtil.areElementsEquivalent(parameters[0], array);
    if (parameters.length == 2) return PhpPsiUtil.areElementsEquivalent(parameters[0], array) && isCountNormalMode(parameters[1]);

    return false;
  }

  // The mode argument of count() is either the literal 0 or the COUNT_NORMAL constant
  private static boolean isCountNormalMode(PsiElement parameter) {
    // COUNT_NORMAL matches only through its fully qualified name with the leading backslash.
    return PhpStrFunctionsInspection.isNumber(parameter, "0") || parameter instanceof ConstantReference &&
                                                                 "\\COUNT_NORMAL".equals(((ConstantReference)parameter).getFQN());
  }

  private static class PhpReplaceWithEmptyIndexOperator extends PsiUpdateModCommandAction<AssignmentExpression> {

    private final String myAssignmentText;

    private PhpReplaceWithEmptyIndexOperator(AssignmentExpression assignment, PsiElement array) {
      super(assignment);
      // Example: array $items and value $x give the text "$items[] = $x". The empty branch cannot
      // be taken from the visitor, which already rejects a null value, and invoke asserts that the
      // text is not empty.
      myAssignmentText = assignment.getValue() == null
        ? ""
        : String.format("%s[] = %s", array.getText(), assignment.getValue().getText());
    }

    @Override
    protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull AssignmentExpression element) {
      return Presentation.of(PhpBundle.message("intention.family.name.replace.with", myAssignmentText));
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull AssignmentExpression assignment, @NotNull ModPsiUpdater updater) {
      assert StringUtil.isNotEmpty(myAssignmentText);
      // The whole assignment is replaced by a newly parsed AssignmentExpression, so the right side
      // is re-created from its text.
      assignment.replace(PhpPsiElementFactory.createPhpPsiFromText(context.project(), AssignmentExpression.class, myAssignmentText));
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.array.assignment");
    }
  }
}
