/*
 * Flags a PHP foreach that has key and value variables, where the body, once braces are stripped,
 * is one plain assignment into key-indexed slots of an array set to empty in the statement just
 * before the loop, and registers PhpConvertLoopToArrayMapQuickFix on it. getEmptyArrayDeclaration
 * finds that initialisation and unwrapStatement strips single-statement blocks.
 * isSingleArrayPushStatement and isArrayPushByKey then check the assignment's shape, with
 * collectUsedVariables confirming the stored value never reads the key variable. The filter
 * inspection reuses getEmptyArrayDeclaration and unwrapStatement.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertLoopToArrayMapQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.AssignmentExpressionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpLoopCanBeConvertedToArrayMapInspection extends PhpInspection {

  public static final int MAXIMUM_RECURSION_DEPTH = 200;

  /**
   * One quick fix array is shared by every problem this inspection registers.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{new PhpConvertLoopToArrayMapQuickFix()};

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpForeach(ForeachStatement foreach) {
        Variable key = foreach.getKey();
        if (key == null) return;

        Variable value = foreach.getValue();
        if (value == null || PhpWorkaroundUtil.isReadReference(value)) {
          return;
        }

        Statement prevStatement = PhpPsiUtil.getPrevSiblingByCondition(foreach, Statement.INSTANCEOF);
        // Only the immediately preceding statement counts, so any statement placed between the
        // declaration and the loop hides it.
        AssignmentExpression arrayDeclaration = getEmptyArrayDeclaration(prevStatement);
        PhpPsiElement array = arrayDeclaration != null ? arrayDeclaration.getVariable() : null;
        if (array != null && isSingleArrayPushStatement(foreach.getStatement(), array.getName(), key.getName())) {
          holder.registerProblem(foreach.getFirstChild(),
                                 PhpBundle.message("inspection.loop.can.be.converted.to.arraymap"),
                                 FIXES);
        }
      }
    };
  }

  @Contract("null -> null")
  public static @Nullable AssignmentExpression getEmptyArrayDeclaration(@Nullable Statement statement) {
    AssignmentExpression arrayDeclaration = statement != null ?
                                            ObjectUtils.tryCast(statement.getFirstChild(), AssignmentExpressionImpl.class) : null;
    return isEmptyArrayDeclaration(arrayDeclaration) ? arrayDeclaration : null;
  }

  @Contract("null -> false")
  private static boolean isEmptyArrayDeclaration(@Nullable AssignmentExpression expression) {
    Variable variable = expression != null ? ObjectUtils.tryCast(expression.getVariable(), Variable.class) : null;
    return variable != null && variable.isDeclaration() && isEmptyArrayCreation(expression.getValue());
  }

  public static boolean isEmptyArrayCreation(@Nullable PsiElement variable) {
    // An array literal counts as empty only when it has no PSI children, so [0] or [$x] fail.
    return variable instanceof ArrayCreationExpression && ((ArrayCreationExpression)variable).getFirstPsiChild() == null;
  }

  /**
   * Descends through nested brace blocks while each holds exactly one statement: { { $r[$k] = $v;
   * } } yields the assignment, {} or a block with two statements yields null, and a statement that
   * is not a block comes back unchanged.
   */
  public static @Nullable Statement unwrapStatement(@Nullable Statement statement) {
    Statement outermostStatement = statement;
    while (outermostStatement instanceof GroupStatement) {
      List<PsiElement> statements = ContainerUtil.filter(((GroupStatement)outermostStatement).getStatements(), Statement.INSTANCEOF);
      outermostStatement = statements.size() == 1 ? ObjectUtils.tryCast(statements.get(0), Statement.class) : null;
    }
    return outermostStatement;
  }

  public static boolean isSingleArrayPushStatement(@Nullable PsiElement statement, @Nullable String arrayName, @NotNull String keyName) {
    // A missing array name, or an element that is not a Statement, yields false.
    if (arrayName == null) return false;
    statement = unwrapStatement(ObjectUtils.tryCast(statement, Statement.class));
    return statement != null && isArrayPushByKey(((Statement)statement).getFirstPsiChild(), arrayName, keyName);
  }

  public static boolean isArrayPushByKey(@Nullable PhpPsiElement element, @NotNull String arrayName, @NotNull String keyName) {
    // Only a plain = qualifies; compound assignments such as $r[$k] .= $v are rejected.
    if (!(element instanceof AssignmentExpression) || element instanceof SelfAssignmentExpression) return false;

    ArrayAccessExpression arrayAccess = ObjectUtils.tryCast(((AssignmentExpression)element).getVariable(), ArrayAccessExpression.class);
    ArrayIndex accessIndex = arrayAccess != null ? arrayAccess.getIndex() : null;
    PhpPsiElement accessIndexValue = accessIndex != null ? ObjectUtils.tryCast(accessIndex.getValue(), Variable.class) : null;
    PhpPsiElement pushValue = ((AssignmentExpression)element).getValue();
    // The index must be a plain variable with the loop key's name, and the assigned value must
    // exist.
    if (accessIndexValue == null || pushValue == null || !StringUtil.equals(accessIndexValue.getName(), keyName)) return false;

    Variable variable = ObjectUtils.tryCast(arrayAccess.getValue(), Variable.class);
    // The base must be the result array variable and the value must not read the key, so $r[$k] =
    // trim($v) passes and $r[$k] = $k . $v fails.
    return variable != null && StringUtil.equals(variable.getName(), arrayName) &&
           !collectUsedVariables(pushValue, ContainerUtil.emptyList()).contains(keyName);
  }

  public static @NotNull Set<String> collectUsedVariables(@Nullable PsiElement element, @NotNull Collection<String> ignoredNames) {
    Set<String> result = new HashSet<>();
    // Collects every Variable node in element, element itself included, copying them into a list
    // first; a variable whose name cannot be read, such as $$x, is replaced by the first Variable
    // nested inside it.
    for (Variable variable : new ArrayList<>(PsiTreeUtil.findChildrenOfAnyType(element, false, Variable.class))) {
      if (!variable.canReadName()) {
        variable = PsiTreeUtil.findChildOfType(variable, Variable.class);
      }
      String name = variable != null ? variable.getName() : "";
      // Empty names, this and ignored names are dropped, and the set removes duplicates, so $a +
      // $a + $this->b yields only a's name.
      if (!name.isEmpty() && !StringUtil.equals("this", name) && !ignoredNames.contains(name)) result.add(name);
    }
    return result;
  }
}
