/*
 * Reports PHP switch statements that have no default case and offers a fix that appends a default
 * branch throwing an exception. Both the check and the fix rely on getAnchor: the last case, or
 * the opening brace when there are no cases. The fix first closes the preceding case with a break,
 * unless it already ends with break or return, so it does not fall through into the new default.
 * It then inserts the default after the anchor and turns the inserted throw statement into an
 * editable template field.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSwitchCaseWithoutDefaultBranchInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSwitch(final PhpSwitch switchStatement) {
        PhpCase phpCase = switchStatement.getDefaultCase();
        if (phpCase == null) {
          // A switch with neither a case nor an opening brace gives no anchor, so the fix could
          // not insert anything and no problem is reported.
          if (getAnchor(switchStatement) != null) {
            holder.problem(switchStatement, PhpBundle.message("inspection.switch.without.default.case"))
              .fix(new PhpAddDefaultSwitchCaseQuickFix())
              .register();
          }
        }
      }
    };
  }

  /**
   * Returns the element after which a new case goes: the last case if any exists, otherwise the
   * opening brace's PSI, or null when neither is found.
   */
  private static PsiElement getAnchor(PhpSwitch phpSwitch) {
    PhpCase element = ArrayUtil.getLastElement(phpSwitch.getCases());
    if (element != null) {
      return element;
    }

    ASTNode openBrace = phpSwitch.getNode().findChildByType(PhpTokenTypes.chLBRACE);
    return openBrace != null ? openBrace.getPsi() : null;
  }

  public static class PhpAddDefaultSwitchCaseQuickFix extends PsiUpdateModCommandAction<PhpSwitch> {
    public PhpAddDefaultSwitchCaseQuickFix() {
      super(PhpSwitch.class);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("insert.default.branch");
    }

    private static void insertDefaultSwitchCase(Project project, PhpSwitch phpSwitch) {
      if (phpSwitch == null) return;

      // A case cannot be parsed on its own, so a complete switch snippet is parsed and its PhpCase
      // is taken.
      PhpCase defaultCase = PhpPsiElementFactory.createPhpPsiFromText(
        project,
        PhpCase.class,
        "switch(a){ default: throw new \\Exception('Unexpected value');}"
      );

      insertSwitchCase(phpSwitch, defaultCase);
    }

    /**
     * Public so other code can reuse it; it silently does nothing when the switch has no anchor.
     */
    public static void insertSwitchCase(PhpSwitch phpSwitch, PhpCase phpCase) {
      PsiElement anchor = getAnchor(phpSwitch);
      if (anchor == null) {
        return;
      }

      if (anchor instanceof PhpCase) {
        // The body may be null when the case has no statements at all; addBreakAsLastStatement
        // handles that case too.
        GroupStatement caseBody = PhpDuplicateSwitchCaseBodyInspection.getBody((PhpCase)anchor);
        PsiElement lastStatement = caseBody != null ? ArrayUtil.getLastElement(caseBody.getStatements()) : null;

        // A case already ending in break or return cannot fall through into the inserted case, so
        // nothing is added.
        if (lastStatement instanceof PhpBreak || lastStatement instanceof PhpReturn) ; //nothing
        else {
          addBreakAsLastStatement((PhpCase)anchor, caseBody, lastStatement);
        }
      }

      // When the anchor is the opening brace, the new case becomes the first element inside the
      // switch body.
      phpSwitch.addAfter(phpCase, anchor);
    }

    /**
     * Handles three shapes: a body with statements gets the break after its last statement; a body
     * with no statements is replaced by the snippet's group statement; no body means the group
     * goes after the colon, and nothing is done if there is no colon.
     */
    private static void addBreakAsLastStatement(@NotNull PhpCase phpCase, @Nullable GroupStatement body, final PsiElement lastStatement) {
      PhpBreak phpBreak = PhpPsiElementFactory.createFromText(phpCase.getProject(), PhpBreak.class, "switch a{case 1: break;}");
      assert phpBreak != null;

      if (lastStatement != null) {
        PsiElement parent = phpBreak.getParent();
        assert parent != null;
        assert body != null;
        // A non-null last statement comes from the body, so body is non-null here, as the
        // assertion states.
        body.addAfter(parent, lastStatement);
      }
      else {
        PsiElement breakBody = PhpPsiUtil.getParentOfClass(phpBreak, GroupStatement.class);
        assert breakBody != null;
        if (body != null) {
          body.replace(breakBody);
        }
        else {
          ASTNode colonNode = phpCase.getNode().findChildByType(PhpTokenTypes.opCOLON);
          if (colonNode == null) {
            return;
          }
          phpCase.addAfter(breakBody, colonNode.getPsi());
        }
      }
    }

    /**
     * Requires the insertion to succeed; otherwise getDefaultCase returns null and the assertion
     * fails.
     */
    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpSwitch phpSwitch, @NotNull ModPsiUpdater updater) {
      insertDefaultSwitchCase(context.project(), phpSwitch);
      // The default case is looked up again from the switch instead of reusing the parsed copy,
      // because addAfter inserts a separate element into the tree.
      PhpCase defaultCase = phpSwitch.getDefaultCase();
      assert defaultCase != null;
      @Nullable GroupStatement body = PhpDuplicateSwitchCaseBodyInspection.getBody(defaultCase);
      assert body != null;
      // The first statement of the new default body is the throw from the snippet; it becomes a
      // template field prefilled with its own text.
      PsiElement argumentOfInsertedCase = body.getStatements()[0];
      updater.templateBuilder().field(argumentOfInsertedCase, argumentOfInsertedCase.getText());
    }
  }
}
