/*
 * Flags a foreach that has no key variable and iterates over a global array_values() call, because
 * array_values() only renumbers the keys and yields the values in the same order. It offers a
 * quick fix that replaces the call with its first argument. The visitor builds the fix from the
 * same call reference it reports. The fix later reads that call's first argument both for its
 * label and for the replacement.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRedundantArrayCallInForeachIteratedValueInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        PsiElement array = foreach.getArray();
        // With a key variable the renumbered keys are observable, so the call is only redundant
        // when the loop reads values alone.
        if (foreach.getKey() != null) return;
        if (array instanceof FunctionReference ref && PhpCodeInsightUtil.isGlobalFunctionCallWithName(ref, "array_values")) {
          holder.problem(array, PhpBundle.message("inspection.message.array.values.call.redundant"))
            .fix(new PhpReplaceWithValueQuickFix(ref)).register();
        }
      }
    };
  }

  private static class PhpReplaceWithValueQuickFix extends PsiUpdateModCommandAction<FunctionReference> {

    private PhpReplaceWithValueQuickFix(FunctionReference array) {
      super(array);
    }

    @Override
    protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull FunctionReference ref) {
      // The label shows the argument text, e.g. $items for array_values($items); a call written
      // without arguments falls back to the generic family name.
      PsiElement argument = ref.getParameter(0);
      if (argument != null) {
        return Presentation.of(PhpBundle.message("intention.family.name.replace.with", argument.getText()));
      }
      return Presentation.of(getFamilyName());
    }

    @Override
    protected void invoke(@NotNull ActionContext context,
                          @NotNull FunctionReference functionReference,
                          @NotNull ModPsiUpdater updater) {
      // A call with no argument is left untouched, so the fix then changes nothing.
      PsiElement argument = functionReference.getParameter(0);
      if (argument != null) {
        functionReference.replace(argument);
      }
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.argument");
    }
  }
}
