/*
 * Flags switch cases whose control flow can run past the case into other code of the same switch,
 * and offers a fix that appends "break;" to the case. For each case the first statement's
 * instruction is found in the scope's control-flow graph and its successors are walked: the walk
 * continues inside the case, stops at the switch itself, and reports when it reaches a statement
 * elsewhere within the switch's text range. A case whose next sibling is a comment reading "no
 * break" or "fallthrough" is skipped.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpCustomExitPointRegistry;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpMissingBreakStatementInspection extends PhpInspection {

  /**
   * Matched against the whole comment text after the marker is stripped and trimmed,
   * case-sensitively; "// no break" matches but "// no break here" does not.
   */
  public static final String[] IGNORE_COMMENTS = {
    "no break",
    "fallthrough"
  };

  private static class PhpAddBreakStatementQuickFix extends PsiUpdateModCommandQuickFix {
    static final LocalQuickFix INSTANCE = new PhpAddBreakStatementQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.break.as.last.statement");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The problem is registered on the case's first child, so its parent is the case.
      PhpCase aCase = (PhpCase)element.getParent();
      Statement statement = aCase.getStatement();
      if (statement == null) {
        return;
      }
      // Appended after the existing statements of the case's statement group.
      statement.add(PhpPsiElementFactory.createFromText(project, PhpElementTypes.BREAK, "break;"));
    }
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        // Without a scope holder there is no control flow to walk, so the switch is skipped.
        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(switchStatement);
        if (scopeHolder == null) {
          return;
        }

        final TextRange switchStatementTextRange = switchStatement.getTextRange();
        for (final PhpCase aCase : switchStatement.getAllCases()) {
          final Statement caseGroupStatement = aCase.getStatement();
          // An empty case has no statement and is never reported, so stacked empty case labels
          // pass.
          final Statement firstStatement = PsiTreeUtil.findChildOfType(caseGroupStatement, Statement.class);
          if (firstStatement != null) {
            PhpStatementInstruction firstStatementInstruction = PhpControlFlowUtil.getStatementInstruction(PhpCustomExitPointRegistry.getControlFlow(scopeHolder), firstStatement);
            if (firstStatementInstruction != null && !containsIgnoreComment(aCase)) {
              PhpControlFlowUtil.processSuccessors(firstStatementInstruction, false, new PhpInstructionProcessor() {
                @Override
                public boolean processStatementInstruction(PhpStatementInstruction instruction) {
                  Statement curStatement = instruction.getStatement();
                  // Reaching the switch statement ends this path without a report.
                  if (curStatement == switchStatement) {
                    return false;
                  }

                  TextRange curStatementTextRange = curStatement.getTextRange();

                  // keep following the flow while it stays inside this case
                  if (aCase.getTextRange().contains(curStatementTextRange)) {
                    return true;
                  }

                  // Only statements inside the switch, such as the next case's body, count as
                  // falling through; for case 1: echo 1; case 2: echo 2; the flow from echo 1
                  // reaches echo 2 and case 1 is reported.
                  if (switchStatementTextRange.contains(curStatementTextRange)) {
                    holder.registerProblem(
                      aCase.getFirstChild(),
                      PhpMissingBreakStatementInspection.getProblemDescription(),
                      PhpAddBreakStatementQuickFix.INSTANCE
                    );
                  }

                  // Returning false stops following this path whether or not a problem was
                  // registered.
                  return false;
                }
              });
            }
          }
        }
      }
    };
  }

  private static boolean containsIgnoreComment(final PhpCase currentCase) {
    // Only the next non-whitespace sibling after the case is examined.
    PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(currentCase, true);
    if (sibling instanceof PsiComment) {
      return ContainerUtil.exists(IGNORE_COMMENTS, c -> c.equals(getCommentContent((PsiComment)sibling)));
    }
    return false;
  }

  private static String getCommentContent(final PsiComment comment) {
    // A "#" comment loses one character and any other loses two, so "# fallthrough" gives
    // "fallthrough" and "// no break" gives "no break".
    return comment.getText().startsWith("#") ? comment.getText().substring(1).trim() : comment.getText().substring(2).trim();
  }

  public static @InspectionMessage String getProblemDescription() {
    return PhpBundle.message("inspection.missing.break.statement.problem");
  }
}
