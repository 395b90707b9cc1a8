/*
 * Reports declarations of `__autoload`, compared case-insensitively. The message says "prohibited"
 * when the project level is at least PHP 8.0 and "deprecated" otherwise. When the function has
 * exactly one parameter, a quick fix replaces the whole declaration with a `spl_autoload_register`
 * call that wraps the same parameter and body in an anonymous function. Two overrides give the
 * PhpInspection base class ERROR as the PHP 8 custom severity and PHP 7.2 as the minimum supported
 * level.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDeprecatedAutoloadDeclarationInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        final PsiElement nameIdentifier = function.getNameIdentifier();
        if (nameIdentifier == null) return;

        if ("__autoload".equalsIgnoreCase(function.getName())) {
          String problemMessage = PhpLanguageLevel.current(function.getProject()).isAtLeast(PhpLanguageLevel.PHP800)
                                  ? PhpBundle.message("inspection.message.prohibited.autoload.declaration")
                                  : PhpBundle.message("inspection.message.deprecated.autoload.declaration");
          // The fix is offered only for one parameter, because its generated closure reuses that
          // parameter's text. Other arities are reported without a fix.
          if (function.getParameters().length == 1) {
            holder.registerProblem(
              nameIdentifier,
              problemMessage,
              PhpReplaceWithSplAutoloadRegisterCallQuickFix.REPLACE_WITH_SPL_AUTOLOAD_CALL_FIX
            );
          }
          else {
            holder.registerProblem(nameIdentifier, problemMessage, new LocalQuickFix[0]);
          }
        }
      }
    };
  }

  @Override
  protected @Nullable ProblemHighlightType getPhp8CustomSeverity() {
    // Returned as the severity for PHP 8 analysis, matching the "prohibited" message used from
    // that level.
    return ProblemHighlightType.ERROR;
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP720;
  }

  private static class PhpReplaceWithSplAutoloadRegisterCallQuickFix extends PsiUpdateModCommandQuickFix {
    private static final LocalQuickFix REPLACE_WITH_SPL_AUTOLOAD_CALL_FIX = new PhpReplaceWithSplAutoloadRegisterCallQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.spl.autoload.register.call");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The problem is registered on the name identifier, so its parent should be the declaration.
      // Any other parent makes the fix a no-op.
      Function deprecatedAutoload = ObjectUtils.tryCast(element.getParent(), Function.class);
      if (deprecatedAutoload == null) {
        return;
      }

      // This is checked again because the declaration may have changed since the problem was
      // registered.
      Parameter callbackParam = deprecatedAutoload.getParameter(0);
      if (callbackParam == null) {
        return;
      }

      // The first GroupStatement child is taken as the function body. A declaration without one is
      // left unchanged.
      PsiElement body = PhpPsiUtil.getChildByCondition(deprecatedAutoload, GroupStatement.INSTANCEOF);
      if (body == null) {
        return;
      }

      // For example, `function __autoload($c) { load($c); }` produces `function ($c) { load($c);
      // }`. The parameter text is copied as written, including any type or default.
      String autoloadCallback = String.format(
        "function (%s) %s",
        callbackParam.getText(),
        body.getText()
      );

      PsiElement splAutoloadStatement = PhpPsiElementFactory.createStatement(
        project,
        "spl_autoload_register(" + autoloadCallback + ");"
      );

      // The whole declaration is replaced, so nothing named `__autoload` remains afterwards.
      deprecatedAutoload.replace(splAutoloadStatement);
    }
  }
}
