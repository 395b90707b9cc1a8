/*
 * Flags a PHP foreach that has both key and value variables, where the body is a single if with no
 * else that copies each kept element into an array set to empty in the statement just before the
 * loop, and registers PhpConvertLoopToArrayFilterQuickFix on it. The visitor takes the result
 * array's text from getEmptyArrayNameDeclaredBeforeLoop and also takes the iterated expression's
 * text. It strips brace blocks with the map inspection's unwrapStatement, then passes the if body
 * to isArrayCopying, which relies on the public helpers hasName, accessByVariableName and
 * isVariableWithName.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertLoopToArrayFilterQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpLoopCanBeConvertedToArrayFilterInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        Variable key = foreach.getKey();
        // Loops without a key variable, such as foreach ($a as $v), are skipped because the copy
        // must be indexed by the key.
        if (key == null) return;

        Variable value = foreach.getValue();
        if (value == null || PhpWorkaroundUtil.isReadReference(value)) {
          return;
        }

        // Both names are compared as source text, so an iterated $this->items matches only an
        // identical $this->items written in the body.
        String resultArrayName = getEmptyArrayNameDeclaredBeforeLoop(foreach);
        PsiElement iteratedArray = foreach.getArray();
        String iteratedArrayName = iteratedArray != null ? iteratedArray.getText() : null;

        if (resultArrayName == null || iteratedArrayName == null) return;

        // After stripping braces that wrap exactly one statement, the body must be an if; any else
        // or elseif branch makes the loop do more than keep or skip each element, so such loops
        // are rejected.
        If anIf = ObjectUtils.tryCast(PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.getStatement()), If.class);
        if (anIf != null && anIf.getElseBranch() == null && anIf.getElseIfBranches().length == 0 &&
          isArrayCopying(PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(anIf.getStatement()), resultArrayName, iteratedArrayName,
                         key.getName(), value.getName())) {
          // The warning is anchored on the loop's first child element rather than on the whole
          // statement.
          holder.registerProblem(foreach.getFirstChild(),
                                 PhpBundle.message("inspection.loop.can.be.converted.to.arrayfilter"),
                                 PhpConvertLoopToArrayFilterQuickFix.INSTANCE);
        }
      }
    };
  }

  /**
   * Returns the text of the variable assigned an empty array in the nearest preceding sibling
   * statement, e.g. "$r" for $r = [];, or null when there is no such statement or it has any other
   * shape.
   */
  public static @Nullable String getEmptyArrayNameDeclaredBeforeLoop(@NotNull PsiElement element) {
    Statement prevStatement = PhpPsiUtil.getPrevSiblingByCondition(element, Statement.INSTANCEOF);
    AssignmentExpression arrayDeclaration = PhpLoopCanBeConvertedToArrayMapInspection.getEmptyArrayDeclaration(prevStatement);
    PhpPsiElement array = arrayDeclaration != null ? arrayDeclaration.getVariable() : null;
    return array != null ? array.getText() : null;
  }

  /**
   * The caller passes the result array's name as fromArrayName and the iterated array's name as
   * toArrayName, so the left side must be result[key] and the right side either iterated[key] or
   * the value variable; for $r = []; foreach ($a as $k => $v) if ($v > 0) { $r[$k] = $v; } both
   * checks pass, while a compound $r[$k] .= $v is rejected.
   */
  private static boolean isArrayCopying(@Nullable Statement statement, @NotNull String fromArrayName, @NotNull String toArrayName,
                                        @NotNull String keyName, @NotNull String valueName) {
    if (statement != null) {
      AssignmentExpression assignmentExpression = ObjectUtils.tryCast(statement.getFirstPsiChild(), AssignmentExpression.class);
      if (assignmentExpression != null && !(assignmentExpression instanceof SelfAssignmentExpression)) {
        PhpPsiElement value = assignmentExpression.getValue();
        ArrayAccessExpression toArray = ObjectUtils.tryCast(value, ArrayAccessExpression.class);
        ArrayAccessExpression fromArray = ObjectUtils.tryCast(assignmentExpression.getVariable(), ArrayAccessExpression.class);
        return hasName(fromArray, fromArrayName) &&
               accessByVariableName(fromArray, keyName) &&
               ((hasName(toArray, toArrayName) &&
                 accessByVariableName(toArray, keyName)) ||
                isVariableWithName(value, valueName));
      }
    }
    return false;
  }

  public static boolean isVariableWithName(@Nullable PsiElement element, @NotNull String name) {
    return element instanceof Variable && StringUtil.equals(((Variable)element).getName(), name);
  }

  @Contract("null,_ -> false")
  public static boolean accessByVariableName(@Nullable ArrayAccessExpression assigneeArray, @NotNull String indexVariableName) {
    Variable accessIndexValue = getIndexVariable(assigneeArray);
    return accessIndexValue != null && StringUtil.equals(accessIndexValue.getName(), indexVariableName);
  }

  /**
   * Yields null when the access has no index, as in $r[] = $v, or when the index is not a plain
   * variable, as in $r[$k + 1].
   */
  public static @Nullable Variable getIndexVariable(ArrayAccessExpression assigneeArray) {
    ArrayIndex accessIndex = assigneeArray != null ? assigneeArray.getIndex() : null;
    return accessIndex != null ? ObjectUtils.tryCast(accessIndex.getValue(), Variable.class) : null;
  }

  @Contract("null,_ -> false")
  public static boolean hasName(@Nullable ArrayAccessExpression arrayAccess, @NotNull String name) {
    // Compares the text of the accessed base expression, so $r[$k] matches "$r" but not "$r2".
    PsiElement array = arrayAccess != null ? arrayAccess.getValue() : null;
    return array != null && StringUtil.equals(array.getText(), name);
  }
}
