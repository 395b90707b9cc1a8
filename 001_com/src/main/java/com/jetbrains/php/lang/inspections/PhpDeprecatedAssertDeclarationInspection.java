/*
 * Reports function declarations named `assert`, compared case-insensitively. A declaration in the
 * global namespace is always reported as forbidden. A namespaced one is reported as forbidden from
 * PHP 8.0, as deprecated from PHP 7.3, and not at all below 7.3. Highlight types for the two
 * namespaced cases come from the public severity fields, which the options pane edits by field
 * name.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.optionsPanels.PhpSeverityChoosersKt;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpDeprecatedAssertDeclarationInspection extends PhpInspection {
  /**
   * Stored as a ProblemHighlightType name. The field name must match the string id in
   * getOptionsPane, or the dropdown will not bind to it.
   */
  public String PHP73_DEPRECATION_SEVERITY = ProblemHighlightType.WARNING.name();
  public String PHP80_DEPRECATION_SEVERITY = ProblemHighlightType.ERROR.name();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        final PsiElement nameIdentifier = function.getNameIdentifier();
        // The problem is anchored on the name identifier, so a function without one is skipped.
        if (nameIdentifier == null) return;

        if ("assert".equalsIgnoreCase(function.getName())) {
          // a global assert() declaration is always forbidden; inside a namespace it depends on the language level
          if (PhpLangUtil.isGlobalNamespaceFQN(function.getNamespaceName())) {
            // No highlight type is passed here, so the global case ignores both configurable
            // severities and offers no fixes.
            holder.registerProblem(
              nameIdentifier, PhpBundle.message("inspection.message.defining.custom.assert.function.forbidden"), new LocalQuickFix[0]);
          }
          else {
            final PhpLanguageLevel level = PhpLanguageLevel.current(function.getProject());
            // PHP 8.0 is checked first, so a level that satisfies both tests gets the "forbidden"
            // message. For example, 7.4 falls through to the deprecation branch.
            if (level.isAtLeast(PhpLanguageLevel.PHP800)) {
              holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.message.defining.custom.assert.function.forbidden"),
                                     PhpSeverityChoosersKt.getProblemHighlightType(PHP80_DEPRECATION_SEVERITY));
            }
            else if (level.isAtLeast(PhpLanguageLevel.PHP730)) {
              holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.message.defining.custom.assert.function.deprecated"),
                                     PhpSeverityChoosersKt.getProblemHighlightType(PHP73_DEPRECATION_SEVERITY));
            }
          }
        }
      }
    };
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    // The first argument of each dropdown names the field it writes to.
    return OptPane.pane(
      PhpSeverityChoosersKt.phpSeverityDropDown("PHP73_DEPRECATION_SEVERITY", PhpBundle.message("inspection.option.label.php73.severity")),
      PhpSeverityChoosersKt.phpSeverityDropDown("PHP80_DEPRECATION_SEVERITY", PhpBundle.message("inspection.option.label.php8.severity"))
    );
  }
}
