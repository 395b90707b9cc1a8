package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The branches of a statement that picks one of them (the branches of an if, the cases of a switch), each as the list
 * of its statements, the first branches first and the else (or default) branch last.
 */
public abstract class PhpStatementsHolder<T extends PsiElement> {
  protected final T myHolder;
  protected final List<List<PsiElement>> myStatements;
  private final boolean myComplete;

  protected PhpStatementsHolder(T holder) {
    myHolder = holder;
    myStatements = new ArrayList<>();
    // Copied so that appending the else branch never alters the list getThenStatements returns.
    List<Statement> branches = new ArrayList<>(getThenStatements(holder));
    branches.add(getElseStatement(holder));
    boolean complete = true;
    for (Statement branch : branches) {
      // A missing branch is left out of myStatements and marks the holder incomplete, which
      // isValid then rejects.
      if (branch == null) {
        complete = false;
      }
      else {
        myStatements.add(getStatements(branch));
      }
    }
    myComplete = complete;
  }

  /**
   * The statements are taken as given and the holder is assumed complete. reversed() relies on
   * this.
   */
  protected PhpStatementsHolder(T holder, List<List<PsiElement>> statements) {
    myHolder = holder;
    myStatements = statements;
    myComplete = true;
  }

  /** The same branches with their statements in reverse order (for common suffixes). */
  protected abstract PhpStatementsHolder<T> reversed();

  protected abstract List<Statement> getThenStatements(T holder);

  protected abstract @Nullable Statement getElseStatement(T holder);

  /** What the branch is chosen by. */
  public abstract PsiElement getCondition();

  protected @NotNull List<PsiElement> getStatements(Statement statement) {
    return PhpIfWithCommonPartsInspection.getStatements(statement);
  }

  /** Whether the branch leaves the enclosing code at its end (return, throw, break, continue). */
  protected boolean lastStatementIsExit(List<PsiElement> statements) {
    PsiElement last = ContainerUtil.getLastItem(statements);
    return last instanceof PhpReturn || last instanceof PhpThrow || last instanceof PhpBreak || last instanceof PhpContinue;
  }

  /**
   * Whether the branches can share common parts: every branch has a body, there is an else branch (so one branch
   * always runs), and either every branch or none leaves the enclosing code at its end.
   */
  public boolean isValid() {
    // With fewer than two branches there is nothing to compare. A holder whose PSI is no longer
    // valid is rejected as well.
    if (!myHolder.isValid() || !myComplete || myStatements.size() < 2) return false;
    boolean firstExits = lastStatementIsExit(myStatements.get(0));
    // E.g. a branch ending in return beside one that falls through makes the holder invalid.
    return ContainerUtil.and(myStatements, statements -> lastStatementIsExit(statements) == firstExits);
  }

  public List<PsiElement> getFirstBranchStatements() {
    // Assumes at least one branch, as isValid guarantees.
    return myStatements.get(0);
  }

  public @Nullable Statement getElseStatement() {
    return getElseStatement(myHolder);
  }

  /** The number of statements in the else branch, -1 when there is none. */
  public int getElseStatementsSize() {
    Statement elseStatement = getElseStatement();
    // Read again from the PSI rather than from myStatements, so the order is always as written,
    // even on a reversed holder.
    return elseStatement == null ? -1 : getStatements(elseStatement).size();
  }

  protected List<List<PsiElement>> reversedStatements() {
    // Reverses the statements within each branch; the order of the branches stays the same.
    return ContainerUtil.map(myStatements, ContainerUtil::reverse);
  }
}
