/*
 * Turns a foreach whose body is a single if into an array_filter call assigned to the array
 * declared empty just before the loop. applyFix checks that the preceding statement is that empty
 * array declaration and takes the variable name from it. createArrayFilterStatement builds a
 * closure from the if condition. It passes the loop key, the value or both depending on which the
 * condition uses, and captures other variables through a use list. The built statement replaces
 * the loop, and the declaration is deleted.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpConvertLoopToArrayFilterQuickFix extends PsiUpdateModCommandQuickFix {

  /**
   * The fix keeps no state, so this one instance can be shared by every caller.
   */
  public static final PhpConvertLoopToArrayFilterQuickFix INSTANCE = new PhpConvertLoopToArrayFilterQuickFix();

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return getNameText();
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    final ForeachStatement foreach = PhpPsiUtil.getParentOfClass(element, false, ForeachStatement.class);
    if (foreach == null) return;

    final Statement prevStatement = (Statement)PhpPsiUtil.getPrevSiblingByCondition(foreach, Statement.INSTANCEOF);
    // The statement just before the loop must be an empty array assignment, as judged by the
    // inspection; its variable becomes the array_filter target.
    final AssignmentExpression assignmentExpression = PhpLoopCanBeConvertedToArrayMapInspection.getEmptyArrayDeclaration(prevStatement);
    final PhpPsiElement variable = assignmentExpression != null ? assignmentExpression.getVariable() : null;
    final String resultArrayName = variable != null ? variable.getName() : null;
    if (resultArrayName == null) return;

    Statement arrayFilterStatement = createArrayFilterStatement(project, foreach, resultArrayName);
    if (arrayFilterStatement != null) {
      // Comments are copied out before the replace so they are not lost with the loop; the now
      // redundant empty declaration is deleted only after the loop has been replaced.
      PhpLangUtil.addCopiedCommentsBeforeElement(foreach);
      foreach.replace(arrayFilterStatement);
      prevStatement.delete();
    }
  }

  @Nullable
  private static Statement createArrayFilterStatement(@NotNull Project project, @NotNull ForeachStatement foreach,
                                                      @NotNull String resultArrayName) {
    final PsiElement array = foreach.getArray();
    if (array == null) return null;

    // After unwrapping, the loop body must be an if statement, and its condition becomes the
    // closure's return expression.
    final If anIf = ObjectUtils.tryCast(PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.getStatement()), If.class);
    final PhpPsiElement condition = anIf != null ? anIf.getCondition() : null;
    if (condition == null) {
      return null;
    }

    final Set<String> names = PhpLoopCanBeConvertedToArrayMapInspection.collectUsedVariables(condition, Collections.emptySet());
    final Variable foreachKey = foreach.getKey();
    final String keyName = foreachKey != null ? foreachKey.getName() : null;
    final Variable foreachValue = foreach.getValue();
    final String valueName = foreachValue != null ? foreachValue.getName() : null;

    // Both a key and a value variable are required, so a foreach written without "$k =>" is not
    // converted.
    if (valueName == null || keyName == null) {
      return null;
    }
    // remove reports whether the condition uses the key or the value; whatever names remain are
    // outer variables that the closure must capture through the use list.
    final boolean keyExists = names.remove(keyName);
    final boolean valueExists = names.remove(valueName);
    final String useList = PhpConvertLoopToArrayMapQuickFix.createUseListStatement(names);
    String status = createArrayFilterText(array.getText(), valueName, keyName, useList, condition.getText(), keyExists, valueExists);
    return PhpPsiElementFactory.createStatement(project, String.format("$%s = %s;", resultArrayName, status));
  }

  @NotNull
  private static String createArrayFilterText(@NotNull String arrayName,
                                              @NotNull String valueName,
                                              @NotNull String keyName,
                                              @NotNull String useList,
                                              @NotNull String conditionValue,
                                              boolean keyExists,
                                              boolean valueExists) {
    // If the condition uses both, the closure takes ($v, $k) with ARRAY_FILTER_USE_BOTH; if only
    // the key, ($k) with ARRAY_FILTER_USE_KEY; otherwise ($v) with no flag. For example, "if ($v >
    // $min)" over $items into $res gives $res = array_filter($items, function($v) <use list>
    // {return $v > $min;} ).
    String parms = keyExists && valueExists ? "$" + valueName + ", $" + keyName : keyExists ? "$" + keyName : "$" + valueName;
    String flag = (keyExists && valueExists) ? ", ARRAY_FILTER_USE_BOTH" : keyExists ? ", ARRAY_FILTER_USE_KEY" : "";
    return String.format("array_filter(%s, function(%s) %s {return %s;} %s)",
                         arrayName, parms, useList, conditionValue, flag);
  }


  @Nls
  public static String getNameText() {
    return PhpBundle.message("quickfix.convert.loop.to.arrayfilter");
  }
}
