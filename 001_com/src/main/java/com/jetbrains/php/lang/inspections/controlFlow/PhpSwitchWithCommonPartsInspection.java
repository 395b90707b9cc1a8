/*
 * Reports a switch whose case bodies contain shared statements, and reuses the if-based
 * common-parts check and quick fix from PhpIfWithCommonPartsInspection to do it. The visitor first
 * requires every case to end in break or return. It then wraps the switch in a
 * PhpSwitchStatementsHolder, which presents each case body as a branch with that final stop
 * statement trimmed, the default case as the else branch and the switch argument as the condition.
 * After extraction, the quick fix deletes trailing cases that were left empty.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSwitchWithCommonPartsInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpSwitch(PhpSwitch switchStatement) {
        // Every case is checked before any comparison. A case with no body, or whose last child is
        // not a break or return, ends the visit with nothing reported, so switches with
        // fall-through are never examined.
        PhpCase[] allCases = switchStatement.getAllCases();
        for (PhpCase aCase : allCases) {
          Statement statement = aCase.getStatement();
          if (statement == null) return;
          PsiElement lastStatement = ArrayUtil.getLastElement(statement.getChildren());
          if (!isStopStatement(lastStatement)) return;
        }

        PhpIfWithCommonPartsInspection.doCheck(new PhpSwitchStatementsHolder(switchStatement), holder, new PhpExtractSwitchCommonPartsQuickFix());
      }
    };
  }

  /**
   * Returns false for any other element, including null when a case body has no children.
   */
  private static boolean isStopStatement(PsiElement lastStatement) {
    return lastStatement instanceof PhpBreak || lastStatement instanceof PhpReturn;
  }

  private static class PhpExtractSwitchCommonPartsQuickFix extends PhpIfWithCommonPartsInspection.PhpExtractCommonPartsQuickFix<PhpSwitch> {
    @Override
    protected PhpStatementsHolder<PhpSwitch> createHolder(PsiElement element) {
      return new PhpSwitchStatementsHolder((PhpSwitch)element);
    }

    @Override
    protected String getHolderName() {
      return "switch";
    }

    @Override
    protected PhpIfWithCommonPartsInspection.PhpExtractCommonPartsQuickFix<PhpSwitch> createInstance() {
      return new PhpExtractSwitchCommonPartsQuickFix();
    }

    /**
     * Walks the cases from last to first and deletes each one whose body is empty or holds only a
     * break, stopping at the first case with real content. If the loop removes every case, the
     * switch itself is deleted. Example: for cases A{foo(); break;}, B{break;} and default{},
     * default and B are deleted, while A and the switch are kept.
     */
    @Override
    protected void cleanupEmptyBranches(@NotNull Project project, PhpSwitch element) {
      new PhpSwitchStatementsHolder(element);
      PhpCase[] cases = element.getAllCases();
      for (int i = cases.length - 1; i >= 0; i--) {
        List<PsiElement> statements = PhpIfWithCommonPartsInspection.getStatements(cases[i].getStatement());
        if (statements.isEmpty() || ContainerUtil.getOnlyItem(statements) instanceof PhpBreak) {
          cases[i].delete();
        }
        else {
          return;
        }
      }
      element.delete();
    }
  }

  private static class PhpSwitchStatementsHolder extends PhpStatementsHolder <PhpSwitch> {

    PhpSwitchStatementsHolder(PhpSwitch holder) {
      super(holder);
    }

    /**
     * Used by reversed() to pair the same switch with a branch list that has already been
     * reversed.
     */
    PhpSwitchStatementsHolder(PhpSwitch holder, List<List<PsiElement>> statements) {
      super(holder, statements);
    }

    @Override
    protected PhpStatementsHolder<PhpSwitch> reversed() {
      return new PhpSwitchStatementsHolder(myHolder, reversedStatements());
    }


    @Override
    protected List<Statement> getThenStatements(PhpSwitch holder) {
      return ContainerUtil.map(holder.getCases(), caseItem -> caseItem.getStatement());
    }

    @Override
    protected @Nullable Statement getElseStatement(PhpSwitch holder) {
      PhpCase defaultCase = holder.getDefaultCase();
      return defaultCase != null ? defaultCase.getStatement() : null;
    }

    /**
     * Drops a trailing break or return so it never counts as a shared part; for example, [foo(),
     * bar(), break] is compared as [foo(), bar()]. An empty list has a null last item, which is
     * not a stop statement, so the list is returned unchanged.
     */
    @Override
    protected @NotNull List<PsiElement> getStatements(Statement statement) {
      List<PsiElement> statements = super.getStatements(statement);
      if (isStopStatement(ContainerUtil.getLastItem(statements))) {
        return statements.subList(0, statements.size() - 1);
      } else
      return statements;
    }

    @Override
    public PsiElement getCondition() {
      return myHolder.getArgument();
    }


    /**
     * Answers true for every branch, which matches the visitor's precondition that each case
     * already ends in break or return.
     */
    @Override
    protected boolean lastStatementIsExit(List<PsiElement> statements) {
      return true;
    }
  }
}
