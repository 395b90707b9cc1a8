/*
 * Reports every parameter that is a promoted constructor field and offers
 * PhpReplacePromotedFieldWithTraditionalQuickFix for it. The inspection declares PHP 8.0 as its
 * minimum language level.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPromotedFieldUsageInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpParameter(Parameter parameter) {
        // isPromotedField is the only condition, so every promoted parameter is reported, whatever
        // its type or default.
        if (parameter.isPromotedField()) {
          holder.problem(parameter, PhpBundle.message("inspection.message.promoted.field.usage"))
            .fix(new PhpReplacePromotedFieldWithTraditionalQuickFix(parameter))
            .register();
        }
      }
    };
  }

  /**
   * PHP 8.0 is declared as the minimum language level for this inspection.
   */
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}
