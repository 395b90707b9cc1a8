/*
 * Reports a "new" expression written without an argument list, such as "new Foo", and offers a fix
 * that appends empty parentheses. Expressions that contain a class declaration, as an anonymous
 * class does, are not reported.
 */
package com.jetbrains.php.lang.inspections.psr12;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpNewClassMissingParameterListInspection extends PhpInspection implements CleanupLocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      // One fix instance per visitor, shared by every problem it registers.
      private final PhpAddParameterListQuickFix QUICK_FIX = PhpAddParameterListQuickFix.createInstance(holder.getProject());

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        // Both conditions must hold: no ParameterList child, and no PhpClass child.
        if (ArrayUtil.isEmpty(PsiTreeUtil.getChildrenOfType(expression, ParameterList.class)) &&
            PsiTreeUtil.getChildOfType(expression, PhpClass.class) == null) {
          holder.registerProblem(expression, PhpBundle.message("inspection.message.psr.missing.parameter.list"), QUICK_FIX);
        }
      }
    };
  }

  /**
   * Reparses the expression's text with "()" appended and replaces the original with the result.
   */
  private static final class PhpAddParameterListQuickFix extends PsiUpdateModCommandQuickFix {
    private PhpAddParameterListQuickFix(@NotNull Project project) {
      super();
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("psr.12.add.missing.parameter.list");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement psiElement, @NotNull ModPsiUpdater updater) {
      NewExpression element = (NewExpression)psiElement;
      // Example: "new Foo" is parsed again as "new Foo()".
      NewExpression newExpression =
        PhpPsiElementFactory.createFromText(element.getProject(), NewExpression.class, element.getText() + "()");
      // If the text does not parse to a NewExpression, the element is left unchanged.
      if (newExpression != null) {
        element.replace(newExpression);
      }
    }

    /**
     * Factory used by the visitor; the project argument is passed on to the constructor.
     */
    private static PhpAddParameterListQuickFix createInstance(@NotNull Project project) {
      return new PhpAddParameterListQuickFix(project);
    }
  }
}
