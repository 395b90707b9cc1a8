/*
 * Rewrites a PHP if-statement into a single statement built around a ternary expression: matching
 * assignments to one variable become one assignment, and returns (or a return paired with a PHP 8
 * throw) become one return. getPresentation offers the action only for ifs without elseif whose
 * branches each hold a single statement and satisfy a processor's isAvailable, or for an else-less
 * if followed by a return inside a loop or function. invoke runs replaceWithTernary, which tries
 * the processors in order and swaps the if for the first statement one of them builds. Both
 * processors share the static helpers that compare assignment targets, reject by-reference values
 * and assemble the ternary text.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.codeStyle.PhpSwitchCanBeReplacedWithMatchExpressionInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpUnnecessaryParenthesesInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpLoop;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReplaceIfWithTernaryIntention extends PsiUpdateModCommandAction<If> {

  /**
   * Kept in a field of its own so isIfWithReturns can reuse the return check for the statement
   * that follows an else-less if.
   */
  private static final ReturnStatementProcessor RETURN_STATEMENT_PROCESSOR = new ReturnStatementProcessor();
  /**
   * Tried in this order by both availability and rewriting; the first processor that yields a
   * statement wins.
   */
  private static final IfStatementProcessor[] branchProcessors =
    {new AssignmentStatementProcessor(), RETURN_STATEMENT_PROCESSOR};

  public PhpReplaceIfWithTernaryIntention() {
    super(If.class);
  }

  @Override
  protected void invoke(@NotNull final ActionContext context, @NotNull final If ifClause, @NotNull final ModPsiUpdater updater) {
    // The If here is already the copy the mod command edits, so it is changed in place without
    // going through the updater.
    replaceWithTernary(ifClause);
  }

  /**
   * Returns the statement that replaced the if, or null when no processor could build one; null
   * input is accepted and gives null.
   */
  public static PsiElement replaceWithTernary(final If ifClause) {
    if (ifClause == null) {
      return null;
    }

    final Else elseBranch = ifClause.getElseBranch();
    Statement ifStatement = getTheFirstStatementFromBranch(ifClause);
    Statement elseStatement = elseBranch != null ? getTheFirstStatementFromBranch(elseBranch) : null;
    if (elseBranch == null) {
      // With no else branch, the statement right after the if plays the else role, e.g. "if ($c)
      // return 1; return 2;" folds into "return $c ? 1 : 2;".
      elseStatement = (Statement)PhpPsiUtil.getNextSiblingIgnoreWhitespace(ifClause, true);
    }

    PhpPsiElement condition = ifClause.getCondition();
    if (condition == null || ifStatement == null || elseStatement == null) {
      return null;
    }
    for (IfStatementProcessor processor : branchProcessors) {
      Statement toReplace = processor.tryToBuildTernary(condition, ifStatement, elseStatement);
      if (toReplace != null) {
        // Deleting the else statement matters when it is the sibling after the if, since replacing
        // the if alone would leave it behind; inside an else branch it goes away with the if
        // anyway.
        elseStatement.delete();
        return ifClause.replace(toReplace);
      }
    }
    return null;
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull If ifClause) {
    // Each branch may hold one statement only, because getTheFirstStatementFromBranch gives null
    // for braces holding zero or several.
    if (!PhpWorkaroundUtil.isIntentionAvailable(ifClause)) {
      return null;
    }

    // only if-statements without elseif branches
    if (ifClause.getElseIfBranches().length == 0) {
      final Else elseBranch = ifClause.getElseBranch();
      final Statement ifStatement = getTheFirstStatementFromBranch(ifClause);

      if (ifStatement == null) {
        return null;
      }

      if (elseBranch != null) {
        // if-else without elseif

        final Statement elseStatement = getTheFirstStatementFromBranch(elseBranch);

        PhpPsiElement condition = ifClause.getCondition();
        if (condition != null && elseStatement != null) {
          for (IfStatementProcessor processor : branchProcessors) {
            // Any processor accepting the pair is enough, matching the loop in replaceWithTernary
            // that uses the first one to succeed.
            if (processor.isAvailable(ifStatement, elseStatement)) {
              return Presentation.of(getTitle());
            }
          }
        }
        return null;
      }
      // otherwise check a return statement following the if
      if (isIfWithReturns(ifClause, ifStatement)) {
        return Presentation.of(getTitle());
      }
    }

    return null;
  }

  /**
   * True when the statement after the if sits inside a loop or function and, paired with the if's
   * own statement, forms two returns or a return and a throw that ReturnStatementProcessor
   * accepts.
   */
  private static boolean isIfWithReturns(If ifClause, Statement ifStatement) {
    PsiElement nextStatement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(ifClause, true);
    PsiElement parentBlock = PhpPsiUtil.getParentByCondition(nextStatement, a -> a instanceof PhpLoop || a instanceof Function);
    if (parentBlock != null &&
        nextStatement instanceof Statement &&
        RETURN_STATEMENT_PROCESSOR.isAvailable(ifStatement, (Statement)nextStatement)) {
      return true;
    }
    return false;
  }

  /**
   * A braced branch yields its statement only when single() finds exactly one, and tryCast turns a
   * non-Statement into null; an unbraced branch yields its first Statement child directly.
   */
  private static @Nullable Statement getTheFirstStatementFromBranch(@NotNull final PsiElement branch) {
    GroupStatement branchGroupStatement = PhpPsiUtil.getChildByCondition(branch, GroupStatement.INSTANCEOF);
    if (branchGroupStatement != null) {
      return ObjectUtils.tryCast(branchGroupStatement.statements().single(), Statement.class);
    }
    return PhpPsiUtil.getChildByCondition(branch, Statement.INSTANCEOF);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("replace.if.clause.with.ternary.expression");
  }

  /**
   * Decides whether both assignments write the same target, first by resolving the variable
   * references and comparing the declarations they resolve to; null inputs or missing variables
   * give false.
   */
  private static boolean assignmentsToTheSameVariable(@Nullable AssignmentExpression assignmentExpression1,
                                                         @Nullable AssignmentExpression assignmentExpression2) {
    if (assignmentExpression1 != null && assignmentExpression2 != null) {
      PhpPsiElement thenVariable = assignmentExpression1.getVariable();
      PhpPsiElement elseVariable = assignmentExpression2.getVariable();
      if (thenVariable == null || elseVariable == null) {
        return false;
      }
      PsiReference thenReference = thenVariable.getReference();
      PsiReference elseReference = elseVariable.getReference();
      if (thenReference instanceof FieldReference && elseReference instanceof FieldReference) {
        FieldReference thenFieldReference = (FieldReference)thenReference;
        FieldReference elseFieldReference = (FieldReference)elseReference;
        PhpExpression thenClassExpression = thenFieldReference.getClassReference();
        PhpExpression elseClassExpression = elseFieldReference.getClassReference();
        PsiElement resolvedThen = thenReference.resolve();
        PsiElement resolvedElse = elseReference.resolve();
        // Undeclared fields cannot be resolved, so they are compared by text: "$this->x = 1" and
        // "$this->x = 2" match on class expression "this" and field name "x" even when both
        // resolve to null.
        if (resolvedThen == null && resolvedElse == null && thenClassExpression != null && elseClassExpression != null) {
          String thenClassExpressionName = thenClassExpression.getName();
          CharSequence thenFieldReferenceNameCS = thenFieldReference.getNameCS();
          return thenClassExpressionName != null && thenClassExpressionName.equals(elseClassExpression.getName())
                 && thenFieldReferenceNameCS != null && thenFieldReferenceNameCS.equals(elseFieldReference.getNameCS());
        }
        // Resolved fields on differently named objects, such as "$a->x" and "$b->x", are treated
        // as different targets before the declarations are compared.
        if (!checkClassReference(thenClassExpression, elseClassExpression)) return false;
      }
      if (thenReference != null && elseReference != null) {
        PsiElement resolvedThen = thenReference.resolve();
        return resolvedThen != null && resolvedThen.equals(elseReference.resolve());
      }
    }
    return false;
  }

  /**
   * Passes when either side has no class expression, and otherwise only when both names are
   * non-null and equal.
   */
  private static boolean checkClassReference(@Nullable PhpExpression thenClassExpression, @Nullable PhpExpression elseClassExpression) {
    if (thenClassExpression != null && elseClassExpression != null) {
      String thenName = thenClassExpression.getName();
      String elseClassExpressionName = elseClassExpression.getName();
      if (thenName != null && thenName.equals(elseClassExpressionName)) return true;
      else return false;
    }
    return true;
  }

  /**
   * Detects a value written with a reference marker, e.g. "$b" in "$a = &$b": the token before it
   * is either a bare & or an assignment operator whose text ends in &.
   */
  public static boolean isPassedByReference(PsiElement element) {
    ASTNode prevSiblingNode = element.getNode().getTreePrev();
    return prevSiblingNode != null && (prevSiblingNode.getElementType() == PhpTokenTypes.opBIT_AND ||
                                       prevSiblingNode.getElementType() == PhpTokenTypes.opASGN && prevSiblingNode.getText().endsWith("&"));
  }


  /**
   * Wraps every part in parentheses so the parsed ternary keeps the original grouping, then
   * removes whatever parentheses the unnecessary-parentheses inspection considers redundant.
   */
  private static @NotNull TernaryExpression createTernaryExpression(@NotNull PsiElement condition,
                                                                @NlsSafe String thenText,
                                                                @NlsSafe String elseText) {
    String text = "(" + condition.getText() + ")?(" + thenText + "):(" + elseText + ")";

    TernaryExpression ternaryExpression = PhpPsiElementFactory
      .createPhpPsiFromText(condition.getProject(), TernaryExpression.class, text);
    unwrapIfNecessary(ternaryExpression.getCondition());
    unwrapIfNecessary(ternaryExpression.getTrueVariant());
    // The false variant's replacement still sits inside the ternary, so its parent is the rebuilt
    // ternary expression.
    return (TernaryExpression)unwrapIfNecessary(ternaryExpression.getFalseVariant()).getParent();
  }

  /**
   * Returns the replacement when parentheses are dropped, or the element unchanged; null input
   * fails the assertion.
   */
  public static @NotNull PsiElement unwrapIfNecessary(final @Nullable PsiElement element) {
    if (element instanceof ParenthesizedExpression) {
      ParenthesizedExpression parenthesizedExpression = (ParenthesizedExpression)element;
      if (PhpUnnecessaryParenthesesInspection.isParensUnnecessary(parenthesizedExpression)) {
        return element.replace(parenthesizedExpression.extract());
      }
    }
    assert element != null;
    return element;
  }

  /**
   * For compound assignments turns the operator into a left operand prefix, e.g. "$s .= 'a'" gives
   * ".=" minus "=" and so "$s."; plain assignments and non-self assignments give an empty prefix.
   */
  private static String getPrefix(final AssignmentExpression expression) {
    String operationText = "";
    if (expression instanceof SelfAssignmentExpression) {
      SelfAssignmentExpression selfAssignmentExpression = (SelfAssignmentExpression)expression;
      PsiElement operation = selfAssignmentExpression.getOperation();
      if (operation != null) {
        operationText = operation.getText();
        if (!PhpPsiUtil.isOfType(operation, PhpTokenTypes.opASGN)) {
          operationText = operationText.replace("=", "");

          PsiElement variable = expression.getVariable();
          if (variable != null) {
            operationText = variable.getText() + operationText;
          }
        }
        else {
          operationText = "";
        }
      }
    }
    return operationText;
  }

  public static @IntentionName String getTitle() {
    return PhpBundle.message("intention.replace.if.with.ternaryExpression");
  }

  /**
   * isAvailable decides whether the action is offered, and tryToBuildTernary returns the
   * replacement statement or null when the pair does not fit.
   */
  interface IfStatementProcessor {

    boolean isAvailable(Statement thenStatement, Statement elseStatement);

    Statement tryToBuildTernary(@NotNull PsiElement condition,
                                @NotNull Statement thenStatement,
                                @NotNull Statement elseStatement);
  }

  /**
   * Handles return/return pairs and return/throw pairs in either order.
   */
  static class ReturnStatementProcessor implements IfStatementProcessor {

    @Override
    public boolean isAvailable(@NotNull Statement thenStatement,
                               @NotNull Statement elseStatement) {
      return checkReturnStatement(thenStatement) && checkReturnStatement(elseStatement) ||
             checkReturnWithThrow(thenStatement, elseStatement) ||
             checkReturnWithThrow(elseStatement, thenStatement);
    }

    /**
     * Needs a real return with a value in the first slot and a statement whose first child is a
     * throw expression, allowed only at PHP 8.0 or later, where throw can be an expression.
     */
    private static boolean checkReturnWithThrow(final Statement returnStatement, final Statement throwStatement) {
      if (!checkReturnStatement(returnStatement)) return false;

      return throwStatement.getFirstChild() instanceof PhpThrowExpression &&
             PhpLanguageLevel.current(throwStatement.getProject()).isAtLeast(PhpLanguageLevel.PHP800);
    }

    private static boolean checkReturnStatement(final Statement statement) {
      if (statement instanceof PhpReturn) {
        PsiElement argument = ((PhpReturn)statement).getArgument();
        // A return without a value has nothing to place in the ternary, and a by-reference value
        // is left alone.
        return argument != null && !isPassedByReference(argument);
      }
      return false;
    }

    @Override
    public Statement tryToBuildTernary(@NotNull PsiElement condition,
                                       @NotNull Statement thenStatement,
                                       @NotNull Statement elseStatement) {
      if ((checkReturnStatement(thenStatement) && checkReturnStatement(elseStatement)) ||
          checkReturnWithThrow(thenStatement, elseStatement) ||
          checkReturnWithThrow(elseStatement, thenStatement)) {
        // For a throw statement its first child, the throw expression itself, becomes the ternary
        // variant, so "if ($c) return $x; else throw $e;" becomes "return $c ? $x : throw $e;".
        PsiElement thenElement = thenStatement instanceof PhpReturn
                                 ? ((PhpReturn)thenStatement).getArgument()
                                 : thenStatement.getFirstChild();
        PsiElement elseElement = elseStatement instanceof PhpReturn
                                 ? ((PhpReturn)elseStatement).getArgument()
                                 : elseStatement.getFirstChild();
        if (elseElement != null && thenElement != null) {
          Project project = condition.getProject();
          TernaryExpression ternaryExpression = createTernaryExpression(condition, thenElement.getText(), elseElement.getText());
          return PhpPsiElementFactory.createFirstFromText(project, PhpReturn.class, "return " + ternaryExpression.getText() + ";");
        }
      }

      return null;
    }
  }

  /**
   * Handles two assignments, plain or compound, that write the same variable with non-reference
   * values.
   */
  static class AssignmentStatementProcessor implements IfStatementProcessor {

    @Override
    public boolean isAvailable(final Statement thenStatement, final Statement elseStatement) {
      PhpPsiElement ifFirstPsiChild = thenStatement.getFirstPsiChild();
      PhpPsiElement elseFirstPsiChild = elseStatement.getFirstPsiChild();

      if (ifFirstPsiChild instanceof AssignmentExpression && elseFirstPsiChild instanceof AssignmentExpression) {
        AssignmentExpression assignmentExpressionIf = (AssignmentExpression)ifFirstPsiChild;
        AssignmentExpression assignmentExpressionElse = (AssignmentExpression)elseFirstPsiChild;

        return assignmentsToTheSameVariable(assignmentExpressionIf, assignmentExpressionElse) &&
               assignmentExpressionIf.getValue_2() != null &&
               assignmentExpressionElse.getValue_2() != null &&
               !isPassedByReference(assignmentExpressionIf.getValue_2()) &&
               !isPassedByReference(assignmentExpressionElse.getValue_2());
      }
      else {
        return false;
      }
    }

    @Override
    public Statement tryToBuildTernary(@NotNull PsiElement condition,
                                       @NotNull Statement ifStatement,
                                       @NotNull Statement elseStatement) {

      PhpPsiElement ifFirstPsiChild = ifStatement.getFirstPsiChild();
      PhpPsiElement elseFirstPsiChild = elseStatement.getFirstPsiChild();

      if (ifFirstPsiChild instanceof AssignmentExpression && elseFirstPsiChild instanceof AssignmentExpression) {
        AssignmentExpression assignmentExpressionThen = (AssignmentExpression)ifFirstPsiChild;
        PhpPsiElement thenVariable = assignmentExpressionThen.getVariable();

        AssignmentExpression assignmentExpressionElse = (AssignmentExpression)elseFirstPsiChild;

        PhpPsiElement thenValue = assignmentExpressionThen.getValue_2();
        PhpPsiElement elseValue = assignmentExpressionElse.getValue_2();

        // These hold the precondition that isAvailable checks: both assignments have a value.
        assert thenValue != null;
        assert elseValue != null;

        // When the switch-to-match inspection judges the two assignments homogeneous, its
        // left-hand side text is prepended to the ternary and the same-variable path below is
        // skipped.
        if (PhpSwitchCanBeReplacedWithMatchExpressionInspection.isHomogeneousAssignments(assignmentExpressionThen, assignmentExpressionElse)) {
          String leftHandSideText = PhpSwitchCanBeReplacedWithMatchExpressionInspection.PhpReplaceSwitchWithMatchExpressionFix.getLeftHandSideText(assignmentExpressionThen);
          TernaryExpression expression = createTernaryExpression(condition, thenValue.getText(), elseValue.getText());
          return PhpPsiElementFactory.createStatement(
            condition.getProject(), leftHandSideText + expression.getText() + ";"
          );
        }

        String prefixThen = getPrefix(assignmentExpressionThen);
        String prefixElse = getPrefix(assignmentExpressionElse);

        if (assignmentsToTheSameVariable(assignmentExpressionThen, assignmentExpressionElse)) {
          assert thenVariable != null;
          // Compound operators are folded into the variants, so "if ($c) $s .= 'a'; else $s .=
          // 'b';" yields "$s = ($c) ? ($s.'a') : ($s.'b');" before redundant parentheses are
          // removed.
          TernaryExpression expression = createTernaryExpression(condition, prefixThen + thenValue.getText(), prefixElse + elseValue.getText());
          return PhpPsiElementFactory.createFromText(condition.getProject(), Statement.class, thenVariable.getText() + "=" + expression.getText() + ";");
        }
      }
      return null;
    }
  }
}
