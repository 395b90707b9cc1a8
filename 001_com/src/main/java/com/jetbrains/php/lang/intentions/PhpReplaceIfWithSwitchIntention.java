/*
 * Offers, on the `if` keyword, to rewrite a chain of if / elseif / else into one PHP switch. Every
 * condition in the chain must compare the same side-effect-free expression with == against
 * constant-able values, and directly following if statements without an else can join the chain.
 * getConditionExpression picks that shared expression and validates the chain, and collectBranches
 * walks the same chain into IfStatementBranch records, one per condition plus an optional default.
 * updateIfStatement renders those records as switch source text, raising break levels in copied
 * bodies and adding break where a body can fall through, and puts the result in place of the first
 * if.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpLoop;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReplaceIfWithSwitchIntention extends PsiUpdateModCommandAction<PsiElement> {

  /**
   * Serves as the family name through getFamilyName and is resolved from the bundle when the class
   * loads.
   */
  @Nls
  @IntentionName
  public static final String TEXT = PhpBundle.message("replace.if.with.switch");

  public PhpReplaceIfWithSwitchIntention() {
    // Accepts any element type, so the real filtering happens in isElementApplicable.
    super(PsiElement.class);
  }

  @Override
  protected boolean isElementApplicable(@NotNull PsiElement element, @NotNull ActionContext context) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }
    // Only the `if` keyword token itself offers the action, not other positions inside the
    // statement.
    if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.kwIF)) {
      return false;
    }
    PsiElement parent = element.getParent();
    if (!(parent instanceof If)) {
      return false;
    }
    // Passes true, so the following sibling if statements are checked here exactly as invoke will
    // check them.
    return getConditionExpression((If)parent, PhpTokenTypes.opEQUAL, true) != null;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // The asserts rely on isElementApplicable having accepted this same element, so the same case
    // expression is found again here.
    If ifStatement = (If)element.getParent();
    assert ifStatement != null;
    PsiElement caseExpression = getConditionExpression(ifStatement, PhpTokenTypes.opEQUAL, true);
    assert caseExpression != null;

    List<IfStatementBranch> branches = new ArrayList<>();
    SmartList<If> ifStatementsToDelete = new SmartList<>();
    collectBranches(ifStatement, caseExpression, branches, ifStatementsToDelete, PhpTokenTypes.opEQUAL);

    // Merged sibling ifs are removed first, and then the first if is replaced in place, so the
    // switch sits where the chain began.
    for (If ifStatementToDelete : ifStatementsToDelete) {
      ifStatementToDelete.delete();
    }
    updateIfStatement(context.project(), ifStatement, caseExpression, branches);
  }

  /**
   * Returns the expression that every condition in the chain compares against, or null. Candidates
   * come only from the first condition, and any candidate that may have side effects is skipped.
   * One mismatching elseif returns null for all candidates, while a failing first or nested
   * else-if condition only moves on to the next candidate. The chain ends at a plain else, at a
   * missing else with no sibling If, or at a non-matching sibling, and the candidate is then
   * returned.
   */
  @Nullable
  public static PsiElement getConditionExpression(@NotNull If ifStatement,
                                                  final IElementType allowedEqualityOperator,
                                                  boolean checkSiblingIfs) {
    PhpPsiElement condition = ifStatement.getCondition();
    List<PsiElement> possibleCaseExpressions = determinePossibleCaseExpressions(condition, allowedEqualityOperator);
    for (PsiElement caseExpression : possibleCaseExpressions) {
      if (PhpSideEffectDetector.canContainSideEffect(caseExpression)) {
        continue;
      }
      If ifStatementToCheck = ifStatement;
      // For `$x == 1 || $y == 2`, $x is taken from the left side, but the right side does not
      // compare $x, so this check fails and the next candidate is tried.
      while (canBeMadeIntoCase(ifStatementToCheck.getCondition(), caseExpression, allowedEqualityOperator)) {
        for (ElseIf elseIfBranch : ifStatementToCheck.getElseIfBranches()) {
          if (!canBeMadeIntoCase(elseIfBranch.getCondition(), caseExpression, allowedEqualityOperator)) {
            return null;
          }
        }
        Else elseBranch = ifStatementToCheck.getElseBranch();
        if (elseBranch == null || !(elseBranch.getStatement() instanceof If)) {
          // Siblings are merged only when this if has no else at all, because a plain else ends
          // the chain.
          if (checkSiblingIfs && elseBranch == null && ifStatementToCheck.getNextPsiSibling() instanceof If) {
            ifStatementToCheck = (If) ifStatementToCheck.getNextPsiSibling();
            assert ifStatementToCheck != null;
            if (!canBeMadeIntoCase(ifStatementToCheck.getCondition(), caseExpression, allowedEqualityOperator)) {
              // The non-matching sibling stays as it is, and the chain gathered so far is still
              // convertible. A matching sibling instead loops, passes the while check again and
              // has its elseif branches checked.
              return caseExpression;
            }
          }
          else {
            return caseExpression;
          }
        }
        else {
          ifStatementToCheck = (If)elseBranch.getStatement();
        }
      }
    }
    return null;
  }

  public static void collectBranches(If ifStatement,
                                     PsiElement caseExpression,
                                     List<IfStatementBranch> branches,
                                     List<If> ifStatementsToDelete,
                                     final IElementType allowedEqualityOperator) {
    // Mirrors the walk in getConditionExpression but does not recheck elseif or else-if
    // conditions, so it relies on caseExpression having come from that method for this if.
    If currentIfStatement = ifStatement;
    do {
      createBranch(currentIfStatement, caseExpression, branches, allowedEqualityOperator);
      for (ElseIf elseIfBranch : currentIfStatement.getElseIfBranches()) {
        createBranch(elseIfBranch, caseExpression, branches, allowedEqualityOperator);
      }
      Else elseBranch = currentIfStatement.getElseBranch();
      if (elseBranch != null) {
        PhpPsiElement elseBranchStatement = elseBranch.getStatement();
        if (elseBranchStatement instanceof If) {
          currentIfStatement = (If)elseBranchStatement;
        }
        else if (elseBranchStatement instanceof Statement) {
          // A plain else becomes the default branch with no labels and ends the chain, so no later
          // sibling is merged.
          IfStatementBranch elseIfBranch = new IfStatementBranch();
          elseIfBranch.setElse();
          elseIfBranch.setStatement((Statement)elseBranchStatement);
          branches.add(elseIfBranch);
          return;
        }
        else {
          // An else whose body is not a Statement adds no branch.
          return;
        }
      }
      else {
        PhpPsiElement nextSibling = currentIfStatement.getNextPsiSibling();
        if (nextSibling instanceof If) {
          currentIfStatement = (If)nextSibling;
          if (!canBeMadeIntoCase(currentIfStatement.getCondition(), caseExpression, allowedEqualityOperator)) {
            return;
          }
          // The caller deletes merged siblings, and their branches are added on the next pass of
          // the loop.
          ifStatementsToDelete.add(currentIfStatement);
        }
        else {
          return;
        }
      }
    }
    while (true);
  }

  @NotNull
  private static List<PsiElement> determinePossibleCaseExpressions(PsiElement condition, final IElementType allowedEqualityOperator) {
    // For `a || b` only the left side supplies candidates, and canBeMadeIntoCase later requires
    // the right side to match. For ==, the operand opposite a constant-able one is a candidate, so
    // `1 == $x` and `$x == 1` both give $x when only 1 is constant-able; if both operands qualify,
    // both are returned, right first. Any other condition gives an empty list.
    PsiElement expressionToCheck = PhpPsiUtil.unparenthesize(condition);
    List<PsiElement> possibleCaseExpressions = new SmartList<>();
    if (expressionToCheck instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)expressionToCheck;
      IElementType operator = binaryExpression.getOperationType();
      PsiElement leftOperand = binaryExpression.getLeftOperand();
      PsiElement rightOperand = binaryExpression.getRightOperand();
      if (PhpLangUtil.isShortCircuitOrOperator(operator)) {
        return determinePossibleCaseExpressions(leftOperand, allowedEqualityOperator);
      }
      if (operator == allowedEqualityOperator) {
        if (canBeCaseLabel(leftOperand) && rightOperand != null) {
          possibleCaseExpressions.add(rightOperand);
        }
        if (canBeCaseLabel(rightOperand)) {
          possibleCaseExpressions.add(leftOperand);
        }
      }
    }
    return possibleCaseExpressions;
  }

  /**
   * Checks whether the expression can be put into case label constant expression, preserving the semantics.
   * @param condition expression to check
   * @return true if the condition can be turned into case labels
   */
  private static boolean canBeMadeIntoCase(PsiElement condition, PsiElement caseExpression, final IElementType allowedEqualityOperator) {
    PsiElement expressionToCheck = PhpPsiUtil.unparenthesize(condition);
    if (expressionToCheck instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)expressionToCheck;
      IElementType operator = binaryExpression.getOperationType();
      PsiElement leftOperand = binaryExpression.getLeftOperand();
      PsiElement rightOperand = binaryExpression.getRightOperand();
      if (PhpLangUtil.isShortCircuitOrOperator(operator)) {
        return canBeMadeIntoCase(leftOperand, caseExpression, allowedEqualityOperator) &&
               canBeMadeIntoCase(rightOperand, caseExpression, allowedEqualityOperator);
      }
      if (operator == allowedEqualityOperator) {
        // Since && binds tighter than ||, either operand may be the constant side as long as the
        // other one is equivalent to the case expression.
        return canBeCaseLabel(leftOperand) && rightOperand != null &&
               PhpCodeEditUtil.isEquivalent(caseExpression, rightOperand) ||
               canBeCaseLabel(rightOperand) && leftOperand != null &&
               PhpCodeEditUtil.isEquivalent(caseExpression, leftOperand);
      }
    }
    // Any other operator, && included, and any non-binary condition cannot become a case label.
    return false;
  }

  private static boolean canBeCaseLabel(PsiElement expression) {
    return expression != null && PhpCodeValidationUtil.isAllowedAsConstantValue(expression);
  }

  private static void createBranch(ControlStatement ifStatement,
                                   PsiElement caseExpression,
                                   List<IfStatementBranch> branches,
                                   final IElementType allowedEqualityOperator) {
    List<PsiElement> labels = new ArrayList<>();
    PhpPsiElement condition = ifStatement.getCondition();
    // Labels follow the condition from left to right, so `$x == 1 || $x == 2` gives this one
    // branch the labels "1" and "2", which share its body.
    collectLabels(condition, caseExpression, labels, allowedEqualityOperator);
    IfStatementBranch ifBranch = new IfStatementBranch();
    for (PsiElement label : labels) {
      ifBranch.addLabel(label.getText());
    }
    // The body is kept as PSI and is only turned into text later by dumpBody.
    ifBranch.setStatement(ifStatement.getStatement());
    branches.add(ifBranch);
  }

  private static void collectLabels(PsiElement condition, PsiElement caseExpression, List<PsiElement> labels, final IElementType allowedEqualityOperator) {
    PsiElement expressionToCheck = PhpPsiUtil.unparenthesize(condition);
    if (expressionToCheck instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)expressionToCheck;
      IElementType operator = binaryExpression.getOperationType();
      PsiElement leftOperand = binaryExpression.getLeftOperand();
      PsiElement rightOperand = binaryExpression.getRightOperand();
      if (PhpLangUtil.isShortCircuitOrOperator(operator)) {
        collectLabels(leftOperand, caseExpression, labels, allowedEqualityOperator);
        collectLabels(rightOperand, caseExpression, labels, allowedEqualityOperator);
      }
      else if (operator == allowedEqualityOperator && leftOperand != null && rightOperand != null) {
        // Whichever operand is not the case expression becomes the label, so `1 == $x` with case
        // expression $x yields 1.
        if (PhpCodeEditUtil.isEquivalent(caseExpression, rightOperand)) {
          labels.add(leftOperand);
        }
        else {
          labels.add(rightOperand);
        }
      }
    }
  }

  private static void updateIfStatement(@NotNull Project project, If ifStatement, PsiElement caseExpression, List<IfStatementBranch> branches) {
    StringBuilder switchStatementText = new StringBuilder(1024);
    // For example, the result is "switch($x){case 1:case 2:...break;default: ...}", with one case
    // prefix per label and the default body last.
    switchStatementText.append("switch(").append(caseExpression.getText()).append(')').append('{');
    for (IfStatementBranch branch : branches) {
      Statement statement = branch.getStatement();
      if (!branch.isDefault()) {
        List<String> labels = branch.getValues();
        dumpBranch(switchStatementText, labels, statement);
      }
      else {
        dumpDefaultBranch(switchStatementText, statement);
      }
    }
    switchStatementText.append('}');
    String switchStatementString = switchStatementText.toString();
    // Parsing the assembled text produces the PSI statement that replaces the first if.
    Statement switchStatement = PhpPsiElementFactory.createStatement(project, switchStatementString);
    ifStatement.replace(switchStatement);
  }

  private static void dumpBranch(StringBuilder switchStatementString, List<String> labels, Statement body) {
    dumpLabels(switchStatementString, labels);
    dumpBody(switchStatementString, body);
  }

  private static void dumpLabels(StringBuilder switchStatementString, List<String> labels) {
    for (String label : labels) {
      switchStatementString.append("case ").append(label).append(":");
    }
  }

  private static void dumpDefaultBranch(StringBuilder switchStatementString, Statement body) {
    switchStatementString.append("default: ");
    dumpBody(switchStatementString, body);
  }

  private static void dumpBody(StringBuilder switchStatementString, Statement bodyStatement) {
    // A braced group is flattened: every child except the braces is copied, so the case body has
    // no extra block.
    if (bodyStatement instanceof GroupStatement && PhpPsiUtil.isOfType(bodyStatement.getFirstChild(), PhpTokenTypes.chLBRACE)) {
      for (PsiElement s = bodyStatement.getFirstChild(); s != null; s = s.getNextSibling()) {
        if (!PhpPsiUtil.isOfType(s, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE)) {
          appendElement(switchStatementString, s);
        }
      }
    }
    else {
      appendElement(switchStatementString, bodyStatement);
    }
    // break is added only when PhpStatementUtils reports that the body may complete normally,
    // because otherwise control would run into the next case.
    if (PhpStatementUtils.statementMayCompleteNormally(bodyStatement)) {
      switchStatementString.append("break;");
    }
  }

  /**
   * Breaks copied into the switch body that leave every loop or switch nested inside the body are
   * shifted one level deeper, since the new switch adds one more enclosing level that break counts.
   * A bare "break;" becomes "break 2;", "break 3;" becomes
   * "break 4;", and a non-constant "break $n;" becomes "break $n + 1;". Other elements are copied
   * leaf by leaf so breaks nested anywhere inside are found.
   */
  private static void appendElement(StringBuilder switchStatementString, PsiElement element) {
    appendElement(switchStatementString, element, 0);
  }

  /**
   * For example, a body holding `foreach ($a as $v) { if ($v) break 2; }` gives the foreach
   * children depth 1. The break 2 there has level 2, which is above 1, so it becomes break 3,
   * while a bare break there has level 1 and is kept because it only leaves the foreach.
   */
  private static void appendElement(StringBuilder switchStatementString, PsiElement element, int nestingDepth) {
    if (element instanceof PhpBreak) {
      PhpBreak breakStatement = (PhpBreak)element;
      PsiElement label = breakStatement.getArgument();
      // A null from toInt while an argument is present means the level is not a known integer.
      Integer identifier = label != null ? PhpCodeInsightUtil.toInt(label) : null;
      if (identifier == null && label != null) {
        // non-constant value
        switchStatementString.append("break ").append(label.getText()).append(" + 1;");
      }
      else {
        // A missing argument means level 1, so the shifted level is 2. A break that ends a loop or
        // switch inside the body is kept as it is.
        int level = identifier != null ? identifier : 1;
        switchStatementString.append(level > nestingDepth ? "break " + (level + 1) + ";" : breakStatement.getText());
      }
    }
    else {
      // Only loops and switches count as levels that break can leave, and other nodes keep their
      // parent's depth.
      int childDepth = element instanceof PhpLoop || element instanceof PhpSwitch ? nestingDepth + 1 : nestingDepth;
      PsiElement child = element.getFirstChild();
      if (child != null) {
        while (child != null) {
          appendElement(switchStatementString, child, childDepth);
          child = child.getNextSibling();
        }
      }
      else {
        // Leaves are copied as their text, so whitespace and comments inside the body carry over.
        switchStatementString.append(element.getText());
      }
    }
  }

  /**
   * Read view of one converted branch, giving its case label texts, whether it is the default, and
   * its body.
   */
  public interface ControlStatementBranch {
    /**
     * Returns the only statement of a group body, or the body itself when it is not a group.
     */
    PsiElement getOnlyBodyStatement();

    List<String> getValues();

    boolean isDefault();
  }

  public static class IfStatementBranch implements ControlStatementBranch {
    /**
     * Holds label source texts in condition order and stays empty for the default branch.
     */
    private final List<String> labels = new ArrayList<>();
    private Statement statement;
    private boolean isElse;

    public IfStatementBranch() {
    }

    public void addLabel(String label) {
      labels.add(label);
    }

    public void setStatement(Statement statement) {
      this.statement = statement;
    }

    public Statement getStatement() {
      return statement;
    }

    @Override
    public PsiElement getOnlyBodyStatement() {
      return statement instanceof GroupStatement ? ((GroupStatement)statement).getOnlyStatement() : statement;
    }

    @Override
    public List<String> getValues() {
      // Callers get a read-only view, so labels can only be added through addLabel.
      return Collections.unmodifiableList(labels);
    }

    @Override
    public boolean isDefault() {
      return isElse;
    }

    public void setElse() {
      // Once this is set, updateIfStatement writes the branch as default and ignores any labels.
      isElse = true;
    }
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    // The same bundle text serves as the family name.
    return TEXT;
  }
}
