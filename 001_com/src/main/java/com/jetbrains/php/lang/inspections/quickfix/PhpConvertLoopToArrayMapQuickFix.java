/*
 * Rewrites a PHP foreach loop, whose body assigns one computed value per element and which follows
 * a statement assigning an empty array, into one assignment of an array_map call with a closure.
 * applyFix locates the loop and takes the result array's name from that preceding assignment. It
 * takes the pushed expression from the loop body through getArrayPushValue and
 * unwrapGroupStatement, then has createArrayMapStatement build the replacement text. It changes
 * the PSI only when all of these pieces are found: the loop is replaced and the preceding
 * assignment deleted.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConvertLoopToArrayMapQuickFix extends PsiUpdateModCommandQuickFix {

  @Override
  public @Nls @NotNull String getName() {
    return getNameText();
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return getNameText();
  }

  @Override
  protected void applyFix(@NotNull Project project,
                          @NotNull PsiElement element,
                          @NotNull ModPsiUpdater updater) {
    // Passing false lets the element itself count when it is already the foreach.
    ForeachStatement foreach = PhpPsiUtil.getParentOfClass(element, false, ForeachStatement.class);
    if (foreach == null) return;

    // The fix works only when the statement just before the loop is an empty-array assignment; a
    // null arrayName below leaves the code untouched.
    final Statement prevStatement = (Statement)PhpPsiUtil.getPrevSiblingByCondition(foreach, Statement.INSTANCEOF);
    AssignmentExpression emptyArrayDeclaration = PhpLoopCanBeConvertedToArrayMapInspection.getEmptyArrayDeclaration(prevStatement);
    PhpPsiElement arrayEl = emptyArrayDeclaration != null ? emptyArrayDeclaration.getVariable() : null;
    String arrayName = arrayEl != null ? arrayEl.getName() : null;
    if (arrayName == null) {
      return;
    }

    // This is the right-hand side of the assignment in the loop body, and it becomes the closure's
    // return expression.
    PsiElement pushValue = getArrayPushValue(foreach.getStatement());
    if (pushValue == null) {
      return;
    }

    // A null result (a loop without an iterated array or value variable) makes the whole fix a
    // no-op, so the declaration is kept.
    Statement statement = createArrayMapStatement(project, foreach, pushValue, arrayName);
    if (statement != null) {
      // Comments are copied out before the replace, or they would be lost with the loop.
      PhpLangUtil.addCopiedCommentsBeforeElement(foreach);
      foreach.replace(statement);
      // The declaration is removed only after the new assignment exists, since that assignment now
      // initialises the same variable.
      prevStatement.delete();
    }
  }

  private static @Nullable Statement createArrayMapStatement(@NotNull Project project,
                                                             @NotNull ForeachStatement foreach,
                                                             @NotNull PsiElement pushValue,
                                                             @NotNull String resultArrayName) {

    PsiElement array = foreach.getArray();
    Variable value = foreach.getValue();
    String valueName = value != null ? value.getName() : null;

    if (array != null && valueName != null) {

      // An iterated expression that is not a named element, such as a call, adds "" to the name
      // set instead of a variable name.
      String arrayName = array instanceof PhpNamedElement ? ((PhpNamedElement)array).getName() : "";
      // The loop value, iterated array and result array names are passed with the pushed value;
      // the returned names form the closure's use list.
      Set<String> usedVariables = PhpLoopCanBeConvertedToArrayMapInspection.collectUsedVariables(pushValue,
                                                                                                 ContainerUtil
                                                                                                   .newHashSet(valueName, arrayName,
                                                                                                               resultArrayName));

      String use = createUseListStatement(usedVariables);
      // Example: result $out, value $v, pushed $v * $k, array $items and used {k} give "$out =
      // array_map(function($v) use ($k) {return $v * $k;}, $items);".
      return PhpPsiElementFactory
        .createStatement(project,
                         String.format("$%s = %s;", resultArrayName, createArrayMapText(valueName, use, pushValue.getText(), array.getText())));
    }

    return null;
  }

  public static String createUseListStatement(@NotNull Set<String> variableNames) {

    // An empty set yields "" so no use clause is written, leaving two spaces between the parameter
    // list and the body.
    if (variableNames.isEmpty()) {
      return "";
    }

    // Names are prefixed with $ and joined by commas with no spaces, in the set's iteration order;
    // {a, b} may give "use ($a,$b)".
    return (String.format("use (%s)", StreamEx.of(variableNames).map(name -> "$" + name).reduce((name1, name2) -> name1 + "," + name2).orElse("")));
  }

  /**
   * Braces holding only one nested block are peeled first; then only the first statement is
   * examined. Its first PSI child must be an assignment, whose value is returned, so "{ { $r[] =
   * $x * 2; } }" gives "$x * 2".
   */
  public static @Nullable PsiElement getArrayPushValue(@Nullable Statement statement) {

    if (statement == null) {
      return null;
    }

    if (statement instanceof GroupStatement) {
      GroupStatement unwrappedGroupStatement = unwrapGroupStatement((GroupStatement)statement, 0);
      if (unwrappedGroupStatement == null) {
        return null;
      }

      // An empty innermost block gives no Statement, and tryCast yields null, caught by the next
      // check.
      statement = ObjectUtils
        .tryCast(ContainerUtil.find(unwrappedGroupStatement.getStatements(), Statement.INSTANCEOF), Statement.class);
    }

    if (statement == null) {
      return null;
    }

    AssignmentExpression assignmentExpression = ObjectUtils.tryCast(statement.getFirstPsiChild(), AssignmentExpression.class);
    if (assignmentExpression != null) {
      return assignmentExpression.getValue();
    }
    return null;
  }

  private static String createArrayMapText(@NotNull String parameterName,
                                           @NotNull String useList,
                                           @NotNull String pushValue,
                                           @NotNull String arrayText) {
    return String.format("array_map(function($%s) %s {return %s;}, %s)", parameterName, useList, pushValue, arrayText);
  }

  /**
   * Descends while a block holds exactly one statement that is itself a block, returning the
   * innermost block. A block with zero or several statements is returned as is, as is null.
   * Recursion stops at depth 200 and returns the block reached, so "{ { { a; b; } } }" yields the
   * block holding a and b.
   */
  public static @Nullable GroupStatement unwrapGroupStatement(@Nullable GroupStatement groupStatement, int recursionDepth) {

    final int MAX_RECURSION_DEPTH = 200;
    if (recursionDepth >= MAX_RECURSION_DEPTH || groupStatement == null) {
      return groupStatement;
    }

    List<PsiElement> statements = ContainerUtil.filter(groupStatement.getStatements(), Statement.INSTANCEOF);
    if (statements.size() != 1) {
      return groupStatement;
    }

    GroupStatement childGroup = ObjectUtils.tryCast(statements.get(0), GroupStatement.class);
    return childGroup != null ? unwrapGroupStatement(childGroup, recursionDepth + 1) : groupStatement;
  }

  public static @Nls String getNameText() {
    return PhpBundle.message("quickfix.convert.loop.to.arraymap");
  }
}
