/*
 * Flags PHP 8 match expressions that sit directly in an assignment, throw, print or bare
 * statement, and offers a quick fix that rewrites the enclosing statement as a switch. The visitor
 * first checks placement with canConvertToSwitch. It then picks one of two messages, depending on
 * whether every condition's global type equals the argument's type, because switch compares
 * loosely while match compares strictly. The fix uses that choice only for its family name.
 * applyFix derives a per-arm prefix from the match's parent, may delete an earlier assignment
 * statement, builds switch text arm by arm, and replaces the whole enclosing statement with the
 * parsed result.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpPrintExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMatchCanBeReplacedWithSwitchStatementInspection extends PhpInspection {
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // match was added in PHP 8.0, so lower language levels are never inspected.
    return PhpLanguageLevel.PHP800;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMatchExpression(PhpMatchExpression matchExpression) {
        // Only placement decides whether a problem is reported; the type check below only chooses
        // which message and fix flavour is offered.
        if (canConvertToSwitch(matchExpression)) {
          if (semanticsWillNotBeChanged(matchExpression)) {
            // The problem is anchored on the match's first child rather than the whole expression,
            // and applyFix walks back up from there.
            holder.registerProblem(matchExpression.getFirstChild(),
                                   PhpBundle.message("inspection.message.match.can.be.replaced.with.switch"),
                                   new PhpReplaceMatchWithSwitchExpressionFix(false));
          }
          else {
            holder.registerProblem(matchExpression.getFirstChild(),
                                   PhpBundle.message("inspection.message.match.can.be.replaced.with.switch.changing.semantics"),
                                   new PhpReplaceMatchWithSwitchExpressionFix(true));
          }
        }
      }
    };
  }

  // All conditions must have the same type as the argument, otherwise the switch comparison may differ from match
  private static boolean semanticsWillNotBeChanged(@NotNull PhpMatchExpression matchExpression) {
    // With no argument there is no type to compare against, so the conversion is reported as
    // changing semantics.
    PhpExpression argument = matchExpression.getArgument();
    if (argument == null) {
      return false;
    }
    PhpType matchExpressionArgumentType = argument.getGlobalType();

    // Vacuously true when there are no conditions at all, so a match holding only a default arm
    // counts as preserving semantics.
    return ContainerUtil.all(PhpMatchExpressionImpl.getAllConditions(matchExpression),
                             condition -> PhpType.globalTypeEquals(condition, matchExpressionArgumentType));
  }

  /**
   * Requires an allowed parent and a Statement grandparent. For example, in "$r = match($a){...};"
   * the parent is the assignment and the grandparent is its statement, so this returns true; a
   * chained "$a = $b = match(...)" fails because the grandparent is another assignment.
   */
  private static boolean canConvertToSwitch(PhpMatchExpression matchExpression) {
    PsiElement parent = matchExpression.getParent();
    if (!(parent instanceof AssignmentExpression) &&
        !(parent instanceof PhpThrowExpression) &&
        !(parent instanceof PhpPrintExpression) &&
        !(parent instanceof Statement)) {
      return false;
    }
    PsiElement expressionContainer = parent.getParent();
    return expressionContainer instanceof Statement;
  }

  public static class PhpReplaceMatchWithSwitchExpressionFix extends PsiUpdateModCommandQuickFix {
    /**
     * Only changes the fix's family name; the generated switch text is identical either way.
     */
    private final boolean showWarning;

    public PhpReplaceMatchWithSwitchExpressionFix(boolean showWarning) {
      this.showWarning = showWarning;
    }

    @Override
    public @NotNull String getFamilyName() {
      return
        showWarning
        ? PhpBundle.message("intention.family.name.replace.match.with.switch.statement.changing.semantics")
        : PhpBundle.message("intention.family.name.replace.match.with.switch.statement");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PhpMatchExpression matchExpression = PhpPsiUtil.getParentOfClass(element, PhpMatchExpression.class);
      if (matchExpression == null) return;
      PsiElement matchExpressionParent = matchExpression.getParent();
      String armBodyPrefix;
      if (matchExpressionParent == null) return;
      // Plain and compound assignments both become a per-arm assignment, joining the variable text
      // with the operator text from getAssignOpText, so each arm body is assigned separately.
      if (matchExpressionParent instanceof AssignmentExpression) {
        AssignmentExpression assignment = (AssignmentExpression)matchExpressionParent;
        PhpPsiElement variable = assignment.getVariable();
        if (variable == null) return;
        armBodyPrefix = variable.getText() +
                        PhpSwitchCanBeReplacedWithMatchExpressionInspection.PhpReplaceSwitchWithMatchExpressionFix.getAssignOpText(assignment);
      }
      else if (matchExpressionParent instanceof PhpThrowExpression ||
               matchExpressionParent instanceof PhpReturn ||
               matchExpressionParent instanceof PhpEchoStatement ||
               matchExpressionParent instanceof PhpPrintExpression) {
        // Reuses the parent's leading token text plus a space, so "return match(...)" gives arm
        // bodies like "return 'x';".
        armBodyPrefix = matchExpressionParent.getFirstChild().getText() + " ";
      }
      else if (matchExpressionParent instanceof Statement) {
        // For a bare expression statement each arm body is emitted as it stands, with no prefix.
        armBodyPrefix = null;
      }
      else {
        // Any other parent leaves the code untouched.
        return;
      }
      // Runs before the switch text is generated; only a separate earlier statement is deleted, so
      // the match itself stays readable.
      if (matchExpressionParent instanceof AssignmentExpression) {
        removeVariableAssignmentIfSafe(matchExpression, (AssignmentExpression)matchExpressionParent);
      }

      // The nearest enclosing statement is what gets replaced, so for an assignment the whole "$r
      // = match...;" line becomes the switch.
      PsiElement parentStatement = PhpPsiUtil.getParentOfClass(matchExpression, Statement.class);
      if (parentStatement == null) return;
      Statement switchStatement =
        PhpPsiElementFactory.createStatement(
          project, generateSwitchFrom(matchExpression, armBodyPrefix, !(matchExpressionParent instanceof PhpThrowExpression) && !(matchExpressionParent instanceof PhpReturn)));
      parentStatement.replace(switchStatement);
    }

    private static void removeVariableAssignmentIfSafe(PhpMatchExpression matchExpression,
                                                       AssignmentExpression assignment) {
      // Only a plain assignment with a default arm qualifies: then every path assigns the
      // variable, so an earlier value is always overwritten, while a compound operator still reads
      // it.
      if (!(assignment instanceof SelfAssignmentExpression) && matchExpression.getDefaultMatchArm() != null) {
        Pair<PsiElement, PsiElement> assignmentToValue =
          PhpSwitchCanBeReplacedWithMatchExpressionInspection.PhpReplaceSwitchWithMatchExpressionFix.getPrevAssignmentStatementToAssignedValue(assignment);
        PsiElement assignmentStatement = assignmentToValue.getFirst();
        if (assignmentStatement != null) {
          assignmentStatement.delete();
        }
      }
    }

    /**
     * For example, "match($a){1,2=>'x',default=>'y'}" with prefix "return " and no breaks gives
     * "switch($a){case 1:case 2:return 'x';default:return 'y';}".
     */
    private static @NotNull String generateSwitchFrom(@NotNull PhpMatchExpression matchExpression,
                                                      @Nullable String armBodyPrefix,
                                                      boolean addBreaks) {
      PhpExpression matchExpressionArgument = matchExpression.getArgument();
      // A missing argument produces empty parentheses instead of aborting.
      String switchArgument = matchExpressionArgument != null ? matchExpressionArgument.getText() : "";
      StringBuilder text = new StringBuilder("switch(" + switchArgument + "){");
      for (PhpMatchArm arm : matchExpression.getMatchArms()) {
        generateCaseConditionsFrom(text, arm.getConditions());
        generateCaseBodyText(text, arm, armBodyPrefix, addBreaks);
      }
      // The default arm is always emitted last, after every regular arm.
      Optional.ofNullable(matchExpression.getDefaultMatchArm()).ifPresent((defaultArm) -> {
        text.append("default:");
        generateCaseBodyText(text, defaultArm, armBodyPrefix, addBreaks);
      });
      text.append("}");
      return text.toString();
    }

    private static void generateCaseConditionsFrom(@NotNull StringBuilder text, @NotNull List<@NotNull PhpExpression> conditions) {
      // Each condition gets its own case label, so a multi-condition arm shares one body through
      // fall-through.
      for (PhpExpression condition : conditions) {
        text.append("case ");
        text.append(condition.getText());
        text.append(":");
      }
    }

    private static void generateCaseBodyText(@NotNull StringBuilder text,
                                             PhpMatchArm arm,
                                             @Nullable String armBodyPrefix,
                                             boolean addBreaks) {
      if (armBodyPrefix != null) {
        text.append(armBodyPrefix);
      }
      PhpExpression bodyExpression = arm.getBodyExpression();
      if (bodyExpression != null) {
        text.append(bodyExpression.getText());
        text.append(";");
      }
      if (addBreaks) {
        text.append("break;");
      }
    }
  }
}
