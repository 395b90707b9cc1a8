/*
 * Reports calls to the global sprintf or vsprintf that pass exactly one argument, and offers a
 * quick fix that replaces the call with that argument. Unpacked arguments are skipped, and so are
 * string literals holding a doubled percent escape. The problem is registered on the function name
 * node, and the fix climbs from that node to its parent call.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpFormatCallWithSingleArgumentInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        ASTNode nameNode = reference.getNameNode();
        // Calls without a name node are skipped, since the problem is anchored on that node.
        if (nameNode == null) return;

        PsiElement[] arguments = reference.getParameters();
        // A spread argument such as `sprintf(...$parts)` may expand to several values, so it is
        // not treated as a single argument.
        if (arguments.length != 1 || PhpCodeInsightUtil.isUnpackedArgument(arguments[0])) return;
        // A literal with a doubled percent escape yields a different string once unwrapped.
        if (arguments[0] instanceof StringLiteralExpression literal && literal.getContents().contains("%%")) return;

        if (PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "sprintf") ||
            PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "vsprintf")) {
          holder.registerProblem(nameNode.getPsi(),
                                 PhpBundle.message("inspection.message.with.single.string.argument", reference.getName()),
                                 PhpUnwrapFunctionCallQuickFix.INSTANCE);
        }
      }
    };
  }

  private static class PhpUnwrapFunctionCallQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * The fix keeps no state, so one shared instance serves every reported call.
     */
    static final LocalQuickFix INSTANCE = new PhpUnwrapFunctionCallQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.unwrap.function.call");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the name node registered above, so its parent is the call: `sprintf('abc')`
      // is replaced by `'abc'`.
      FunctionReference functionCall = (FunctionReference)element.getParent();
      PsiElement parameter = functionCall.getParameter(0);
      // The call is left unchanged if its first parameter is not found.
      if (parameter != null) {
        functionCall.replace(parameter);
      }
    }
  }
}
