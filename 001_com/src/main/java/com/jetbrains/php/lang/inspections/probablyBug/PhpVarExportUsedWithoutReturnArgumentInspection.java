/*
 * Flags function calls whose result is used even though the call, lacking a true second argument,
 * is reported by PhpSideEffectDetector to give a constant result. The visitor first filters on the
 * argument shape, then asks the detector for that constant, and registers a problem only when the
 * caller actually uses the value. Each of the two reported shapes gets its own shared quick-fix
 * instance. One fix appends a true argument and the other overwrites a false one.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpVarExportUsedWithoutReturnArgumentInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // The second argument's global type is read up front because it decides both the early
        // exit and which message and fix are used.
        PhpType parameterType = PhpType.global(reference.getParameter(1));
        boolean isFalse = parameterType.equals(PhpType.FALSE);
        // Only two shapes go on: a call with exactly one argument, or one whose second argument is
        // typed exactly false; var_export($x, $flag) with an unknown $flag is skipped.
        if (reference.getParameters().length != 1 && !isFalse) {
          return;
        }

        // A null result means the detector has no constant for this call, and nothing is reported;
        // otherwise the string is shown in the message.
        String constantReturnResult = PhpSideEffectDetector.getExportFunctionConstantReturnResult(reference, true);
        // A call used as a bare statement discards the value anyway, so it is not reported even if
        // it would return a constant.
        if (constantReturnResult != null && PhpCodeInsightUtil.isResultUsed(reference)) {
          // The false case replaces the existing argument, while the one-argument case must add a
          // new one, hence the different fixes.
          if (isFalse) {
            holder.registerProblem(reference, PhpBundle.message(
                                "inspection.message.var.export.with.return.argument.equals.false.always.returns.null",
                                 reference.getName(), constantReturnResult),
                                  PhpReplaceReturnArgumentWithTrueQuickFix.INSTANCE);
          }
          else {
            holder.registerProblem(reference,
                                   PhpBundle.message("inspection.message.var.export.without.return.argument.always.returns.null",
                                                    reference.getName(), constantReturnResult),
                                   PhpAddTrueArgumentQuickFix.INSTANCE);
          }
        }
      }
    };
  }

  /**
   * Turns a one-argument call into a two-argument call by appending true to the parameter list.
   */
  private static class PhpAddTrueArgumentQuickFix extends PsiUpdateModCommandQuickFix {
    static final LocalQuickFix INSTANCE = new PhpAddTrueArgumentQuickFix();

    @Override
    public @NotNull
    @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.true.argument.to.var.export.call");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      FunctionReference functionReference = (FunctionReference)element;
      ParameterList parameterList = functionReference.getParameterList();
      if (parameterList == null) return;
      // A trailing comma is reused rather than doubled, so var_export($x,) becomes var_export($x,
      // true) instead of var_export($x,,true).
      if (!PhpPsiUtil.isOfType(parameterList.getLastChild(), PhpTokenTypes.opCOMMA)) {
        parameterList.add(PhpPsiElementFactory.createComma(project));
      }
      parameterList.add(PhpPsiElementFactory.createConstantReference(project, "true"));
    }
  }

  private static class PhpReplaceReturnArgumentWithTrueQuickFix extends PsiUpdateModCommandQuickFix {
    static final LocalQuickFix INSTANCE = new PhpReplaceReturnArgumentWithTrueQuickFix();

    @Override
    public @NotNull
    @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.true.argument.with.false");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The second argument is replaced in place, so var_export($x, false) becomes var_export($x,
      // true) without touching the first.
      PsiElement parameter = ((FunctionReference)element).getParameter(1);
      if (parameter == null) return;
      parameter.replace(PhpPsiElementFactory.createConstantReference(project, "true"));
    }
  }
}
