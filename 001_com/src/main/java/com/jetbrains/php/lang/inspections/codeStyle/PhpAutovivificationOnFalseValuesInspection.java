/*
 * Reports writes through an array index on a variable whose type is exactly false, or false|array,
 * from PHP 8.1 on. The visitor checks each array access that sits inside an assignment or unset
 * and asks getType for the type of the variable being indexed. When the type is exactly false, the
 * assignment also gets the quick fix that replaces the value with an array. The message text is
 * worded as certain or as possible depending on which of the two types matched.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpCastIsUnnecessaryInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAutovivificationOnFalseValuesInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
        // Walks up to the nearest enclosing assignment or unset, giving up once a group statement
        // is reached, so an access in a nested block is tied only to its own statement.
        PsiElement element =
          PhpPsiUtil.getParentByCondition(expression, e -> e instanceof AssignmentExpression || e instanceof PhpUnset, GroupStatement.INSTANCEOF);
        if (element == null) return;
        if (!expression.isWriteAccess()) return;

        PhpType type = getType(expression);
        // Anything else, including the EMPTY type that getType returns for cases it skips, ends
        // the check. Broader unions such as false|array|null are not reported either.
        if (!type.equals(PhpType.FALSE) && !type.equals(PhpType.or(PhpType.FALSE, PhpType.ARRAY))) {
          return;
        }

        // The quick fix writes short array syntax only when the project's language level supports
        // it.
        PhpDangerousArrayInitializationInspection.ReplaceWithArrayQuickFix
          replaceWithArrayQuickFix = new PhpDangerousArrayInitializationInspection.ReplaceWithArrayQuickFix(
          PhpLanguageFeature.SHORT_ARRAY_SYNTAX.isSupported(expression.getProject()));
        String message = type.equals(PhpType.FALSE)
                         ? PhpBundle.message("inspection.php.autovivification.on.false.values")
                         : PhpBundle.message("inspection.php.autovivification.on.false.values.possible");
        if (element instanceof PhpUnset) {
          holder.registerProblem(expression, message);
        }
        if (element instanceof AssignmentExpression) {
          // For false|array the value may already be an array, so the problem is reported without
          // offering to replace it.
          if (!type.equals(PhpType.FALSE)) {
            holder.registerProblem(element, message);
          }
          else {
            holder.registerProblem(element, message, replaceWithArrayQuickFix);
          }
        }
      }
    };
  }

  /**
   * Returns the type of the base variable, or EMPTY so that the caller returns early. An indexed
   * write such as $a['k'] uses the variable's resolved type. An append such as $a[] re-analyses
   * the variable's AST.
   */
  private static PhpType getType(@NotNull ArrayAccessExpression expression) {
    Variable variable = ObjectUtils.tryCast(expression.getValue(), Variable.class);
    if (variable == null) {
      return PhpType.EMPTY;
    }
    // Parameters without a real declared type give EMPTY, so they are never reported.
    if (PhpCastIsUnnecessaryInspection.parameterWithoutRealType(
      variable)) {
      return PhpType.EMPTY;
    }
    ArrayIndex arrayIndex = expression.getIndex();
    if (arrayIndex != null && arrayIndex.getFirstPsiChild() != null) {
      return variable.getType().global(variable.getProject());
    }
    // The overridden hook returns true for every array access met during this analysis.
    return PhpTypeInfo.getTypeFromAST(variable, new PhpTypeAnalyserVisitor() {
      @Override
      protected boolean extractTypeFromArrayAccessExpression(ArrayAccessExpression arrayAccessExpression) {
        return true;
      }
    }).global(variable.getProject());
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP810;
  }
}
