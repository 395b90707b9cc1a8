/*
 * Reports a bare return or continue that changes nothing, because control would leave the
 * function, method or loop at that point anyway, and offers to delete it. Each visit method
 * narrows its candidates and passes them, together with the enclosing function or loop, to
 * doCheck. doCheck combines isUnnecessaryStopStatement with a guard for statements that are the
 * sole body of a branch. Lastness is decided by getLastStatement and is extended outward through
 * enclosing if chains and through a trailing switch's default case.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.PhpInvertIfIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpLoop;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnnecessaryStopStatementInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        // A return with a value is never reported; only a bare return; is checked, against the
        // nearest enclosing Function.
        if (returnStatement.getArgument() != null) {
          return;
        }
        Function parentFunction = PhpPsiUtil.getParentOfClass(returnStatement, Function.class);
        doCheck(returnStatement, parentFunction);
      }

      @Override
      public void visitPhpContinue(PhpContinue continueStatement) {
        // A continue with a level argument, such as continue 2, is skipped.
        if (continueStatement.getArgument() != null) {
          return;
        }
        PsiElement loop = PhpPsiUtil.getParentOfClass(continueStatement, PhpLoop.class);
        // Loops written in the colon form are skipped, and so is a continue that alone fills an if
        // or elseif followed by further branches.
        if (loop == null || isAlternativeSyntax(loop) ||
            isSingleContinueInConditionWithFollowingBranches(continueStatement)) {

          return;
        }
        doCheck(continueStatement, loop);
      }

      private void doCheck(PsiElement stopStatement, PsiElement parentBlock) {
        if (isUnnecessaryStopStatement(stopStatement, parentBlock) &&
            !isSingleStatementInsideControlStatementWithFollowingDependencies(stopStatement)) {

          // The statement is highlighted like an unused symbol, and the fix deletes it.
          holder.problem(stopStatement, getMessage(stopStatement, parentBlock))
                .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
                .fix(new PhpDeleteElementQuickFix(stopStatement))
                .register();
        }
      }

      
      // A continue has its own message; a return chooses the method or function message from the
      // enclosing element.
      private static @NotNull @Nls String getMessage(PsiElement stopStatement, PsiElement parentBlock) {
        if (stopStatement instanceof PhpContinue) {
          return PhpBundle.message("inspection.php.unnecessary.continue");
        }
        return parentBlock instanceof Method ?
               PhpBundle.message("inspection.php.unnecessary.return.method") :
               PhpBundle.message("inspection.php.unnecessary.return.function");
      }
    };
  }

  /**
   * True in two shapes. In the first, the stop statement is the unbraced body of a control
   * statement or else, as in if ($a) return;. In the second, after stepping out of a braced body,
   * it is the only statement of an if that has elseif or else branches, or of an elseif followed
   * by another elseif or else.
   */
  private static boolean isSingleStatementInsideControlStatementWithFollowingDependencies(PsiElement stopStatement) {
    PsiElement parent = stopStatement.getParent();
    if ((parent instanceof ControlStatement && ((ControlStatement) parent).getStatement() == stopStatement) ||
        (parent instanceof Else && ((Else)parent).getStatement() == stopStatement)) {
      return true;
    }
    if (parent instanceof GroupStatement) {
      parent = parent.getParent();
    }
    if (((parent instanceof If && (((If) parent).getElseIfBranches().length > 0 || ((If) parent).getElseBranch() != null)) ||
          (parent instanceof ElseIf && isElseIfOrElse(PhpPsiUtil.getNextSiblingIgnoreWhitespace(parent, true)))
        ) && PhpInvertIfIntention.getOnlyStatement(((ControlStatement)parent).getStatement()) == stopStatement) {
      return true;
    }
    return false;
  }

  private static boolean isElseIfOrElse(PsiElement element) {
    return element instanceof ElseIf || element instanceof Else;
  }

  public static boolean isUnnecessaryStopStatement(PsiElement stopStatement, PsiElement parentBlock) {
    return isEffectivelyLastStatement(stopStatement, parentBlock) || insideDefaultCaseInLastSwitch(stopStatement, parentBlock);
  }

  public static boolean isEffectivelyLastStatement(PsiElement stopStatement, PsiElement parentBlock) {
    return isLastStatement(stopStatement, parentBlock) ||
           insideLastStatementIf(stopStatement, parentBlock);
  }

  /**
   * The colon form is recognised by a direct opCOLON child of the loop, as in foreach ($xs as $x):
   * ... endforeach;.
   */
  private static boolean isAlternativeSyntax(PsiElement loop) {
    return PhpPsiUtil.getChildOfType(loop, PhpTokenTypes.opCOLON) != null;
  }

  private static boolean isSingleContinueInConditionWithFollowingBranches(PhpContinue continueStatement) {
  
    // Only the nearest enclosing if or elseif is examined. Its body, or that body's single
    // statement when braced, must be this very continue.
    ControlStatement controlStatement = 
      (ControlStatement)PhpPsiUtil.getParentByCondition(continueStatement, (e) -> {
        return e instanceof If || e instanceof ElseIf;
      });

    if (controlStatement != null) {
      Statement statement = controlStatement.getStatement();
      PsiElement onlyStatement = statement instanceof GroupStatement
                  ? ((GroupStatement)statement).getOnlyStatement()
                  : statement;
      if (onlyStatement == continueStatement && followingBranchExists(controlStatement)) {
        return true;
      }
    }
    return false;
  }

  private static boolean followingBranchExists(ControlStatement statement) {
    if (statement instanceof If) {
      return ((If)statement).getElseIfBranches().length > 0 ||
             ((If)statement).getElseBranch() != null;
    }
    if (statement instanceof ElseIf) {
      // For an elseif, only an immediately following elseif or else sibling counts, with
      // whitespace ignored.
      PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(statement, true);
      return nextSibling instanceof ElseIf || nextSibling instanceof Else;
    }
    return false;
  }

  /**
   * If the if owning the statement's branch is the block's last statement, the result is true.
   * Otherwise, when the next sibling after skippable elements is neither a PhpPsiElement nor HTML,
   * that if is tested one level up. Example: in function f() { if ($a) { if ($b) { return; } } },
   * nothing follows the inner if, so the recursion finds that the outer if is f's last statement.
   */
  private static boolean insideLastStatementIf(PsiElement statement, PsiElement parentBlock) {
    If anIf = getParentIfStatement(statement.getParent());
    if (anIf == null) {
      return false;
    }
    if (isLastStatement(anIf, parentBlock)) {
      return true;
    }
    PsiElement sibling = PhpPsiUtil.getNextSibling(anIf, e -> isElementToSkip(e));
    boolean isLastStatement = !(sibling instanceof PhpPsiElement) && !PhpPsiUtil.isOfType(sibling, PhpElementTypes.HTML);

    return isLastStatement && insideLastStatementIf(anIf, parentBlock);
  }

  /**
   * Whitespace, comments and PHP opening, echo-opening and closing tags hold no statements, so
   * they are ignored when looking for the last one.
   */
  private static boolean isElementToSkip(PsiElement e) {
    return e instanceof PsiWhiteSpace ||
           e instanceof PsiComment ||
           PhpPsiUtil.isOfType(e, PhpTokenTypes.PHP_OPENING_TAG,
                               PhpTokenTypes.PHP_ECHO_OPENING_TAG,
                               PhpTokenTypes.PHP_CLOSING_TAG);
  }

  /**
   * Only a statement directly inside the braced body of a default case qualifies; the case's
   * parent is then compared with the block's last statement.
   */
  private static boolean insideDefaultCaseInLastSwitch(PsiElement statement, PsiElement parentFunction) {
    PsiElement parent = statement.getParent();
    if (parent instanceof GroupStatement) {
      PhpCase phpCase = ObjectUtils.tryCast(parent.getParent(), PhpCase.class);
      if (PhpPsiUtil.isOfType(phpCase, PhpElementTypes.CASE_DEFAULT)) {
        return isLastStatement(phpCase.getParent(), parentFunction);
      }
    }
    return false;
  }

  /**
   * Steps through braced bodies and resolves else and elseif branches to their parent If; any
   * other parent gives null.
   */
  private static If getParentIfStatement(PsiElement parent) {
    if (parent instanceof GroupStatement) {
      return getParentIfStatement(parent.getParent());
    }
    if (parent instanceof Else || parent instanceof ElseIf) {
      return ObjectUtils.tryCast(parent.getParent(), If.class);
    }
    return parent instanceof If ? (If) parent : null;
  }

  private static boolean ifWithElseBranch(@Nullable If anIf) {
    Else elseBranch = anIf != null ? anIf.getElseBranch() : null;
    PhpPsiElement elseStatement = elseBranch != null ? elseBranch.getStatement() : null;
    return elseStatement instanceof If ?
           ifWithElseBranch((If) elseStatement) :
           elseStatement != null;
  }

  /**
   * Compares by identity; a block with no statements yields null and therefore never matches.
   */
  private static boolean isLastStatement(PsiElement statement, PsiElement parentFunction) {
    PsiElement lastStatement = getLastStatement(parentFunction);
    return lastStatement != null && statement == lastStatement;
  }

  private static PsiElement getLastStatement(PsiElement function) {
    // A control statement such as a loop supplies its body through getStatement; otherwise the
    // first Statement child is used, as for a function body.
    Statement statement = function instanceof ControlStatement ?
                          ((ControlStatement)function).getStatement() :
                          PhpPsiUtil.getChildByCondition(function, Statement.INSTANCEOF);
    if (statement instanceof GroupStatement) {
      // The last non-skippable child is taken, so a trailing comment or ?> does not hide a final
      // return.
      return ContainerUtil.findLast(Arrays.asList(((GroupStatement)statement).getStatements()), e -> !isElementToSkip(e));
    }
    return statement;
  }
}
