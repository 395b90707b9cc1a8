package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import org.jetbrains.annotations.Nullable;

/**
 * What the switch/if conversions need to know about statements.
 */
public final class PhpStatementUtils {
  private PhpStatementUtils() {
  }

  /**
   * Whether running the statement may go on to the statement after it: false for return, throw,
   * break, continue, goto and exit, for a block whose last statement is one of them, and for an if
   * with an else whose every branch ends so.
   */
  public static boolean statementMayCompleteNormally(@Nullable PsiElement statement) {
    if (statement instanceof PhpReturn || statement instanceof PhpThrow || statement instanceof PhpBreak ||
        statement instanceof PhpContinue || statement instanceof PhpGoto) {
      return false;
    }
    if (statement instanceof GroupStatement group) {
      // Only the last statement of a block decides, and an empty block completes normally.
      Statement last = null;
      for (Statement s : group.statements()) {
        last = s;
      }
      return last == null || statementMayCompleteNormally(last);
    }
    if (statement instanceof If ifStatement) {
      Else elseBranch = ifStatement.getElseBranch();
      // Without an else the condition can be false and control falls through. With one, any branch
      // that completes lets control go on.
      if (elseBranch == null || statementMayCompleteNormally(ifStatement.getStatement()) ||
          statementMayCompleteNormally(elseBranch.getStatement())) {
        return true;
      }
      // Every elseif branch must end the run too, or control can leave through it.
      for (ElseIf elseIf : ifStatement.getElseIfBranches()) {
        if (statementMayCompleteNormally(elseIf.getStatement())) return true;
      }
      return false;
    }
    // An expression statement of exit() or a throw expression ends the run too.
    if (statement instanceof Statement) {
      // Only the first child is checked, so exit() nested deeper in the statement, such as in an
      // assignment, does not end it here.
      PsiElement expression = ((Statement)statement).getFirstPsiChild();
      return !(expression instanceof PhpExit || expression instanceof PhpThrowExpression);
    }
    // Null, and anything that is not a Statement, counts as completing normally.
    return true;
  }
}
