/*
 * Reports PHP if/elseif/else chains that repeatedly compare one expression with === and offers to
 * rewrite them as a match expression. The visitor gets the shared compared expression and collects
 * the chain's branches through PhpReplaceIfWithSwitchIntention. It then leaves the final
 * eligibility decision to PhpSwitchCanBeReplacedWithMatchExpressionInspection. The quick fix
 * recomputes the same expression and branches from the reported keyword and hands them to the
 * switch inspection's match rewrite.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.PhpReplaceIfWithSwitchIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class PhpIfCanBeReplacedWithMatchExpressionInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpIf(If ifStatement) {
        // An if whose parent is an Else belongs to an outer chain, so only the outermost if of a
        // chain is examined here.
        if (ifStatement.getParent() instanceof Else) {
          return;
        }

        // A null result means no common operand of === was found for the chain, so nothing is
        // reported.
        PsiElement expression = PhpReplaceIfWithSwitchIntention.getConditionExpression(ifStatement, PhpTokenTypes.opIDENTICAL, true);
        if (expression == null) {
          return;
        }
        List<PhpReplaceIfWithSwitchIntention.IfStatementBranch> branches = new SmartList<>();
        PhpReplaceIfWithSwitchIntention.collectBranches(ifStatement, expression, branches, new SmartList<>(), PhpTokenTypes.opIDENTICAL);

        Else elseBranch = ifStatement.getElseBranch();
        // Short chains and chains without a final else are left alone; for example, two collected
        // branches with an else fail the size test and nothing is reported.
        if (branches.size() < 3 || elseBranch == null) {
          return;
        }
        // The switch inspection decides whether the collected branches and else can form a valid
        // match expression, so both inspections share the same rules.
        if (!PhpSwitchCanBeReplacedWithMatchExpressionInspection.canBeReplacedWithMatchExpression(ifStatement, branches, elseBranch)) {
          return;
        }

        // The problem is anchored on the if's first child, which the fix later uses to climb back
        // to the If.
        holder.registerProblem(ifStatement.getFirstChild(),
                               PhpBundle.message("inspection.message.can.be.replaced.with.match.expression"),
                               PhpReplaceIfWithMatchExpressionFix.INSTANCE);
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Match expressions exist only from PHP 8.0, so the inspection is disabled for lower language
    // levels.
    return PhpLanguageLevel.PHP800;
  }

  public static class PhpReplaceIfWithMatchExpressionFix extends PsiUpdateModCommandQuickFix {
    private final static LocalQuickFix INSTANCE = new PhpReplaceIfWithMatchExpressionFix();

    @IntentionFamilyName
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.if.with.match.expression");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is the highlighted first child, so its nearest If ancestor is the reported
      // statement.
      If ifStatement = PhpPsiUtil.getParentOfClass(element, If.class);
      assert ifStatement != null;

      List<PhpReplaceIfWithSwitchIntention.IfStatementBranch> branches = new SmartList<>();
      // The expression and branches are computed again here instead of being carried over from the
      // visitor, and an empty branch list aborts the fix.
      PsiElement expression = PhpReplaceIfWithSwitchIntention.getConditionExpression(ifStatement, PhpTokenTypes.opIDENTICAL, true);
      PhpReplaceIfWithSwitchIntention.collectBranches(ifStatement, expression, branches, new SmartList<>(), PhpTokenTypes.opIDENTICAL);
      if (branches.isEmpty()) {
        return;
      }

      PhpSwitchCanBeReplacedWithMatchExpressionInspection.PhpReplaceSwitchWithMatchExpressionFix
        .applyFix(project, ifStatement, expression, branches);
    }
  }
}
