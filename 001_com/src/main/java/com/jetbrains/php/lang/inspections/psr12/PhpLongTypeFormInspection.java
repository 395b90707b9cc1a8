/*
 * Reports PHPDoc types named "integer" or "boolean" and rewrites them as "int" or "bool". The
 * visitor compares each doc type's name with a fixed set and registers one fix instance per
 * visitor. The fix replaces the reported element with a freshly created doc type.
 */
package com.jetbrains.php.lang.inspections.psr12;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpLongTypeFormInspection extends PhpInspection implements CleanupLocalInspectionTool {
  /**
   * Names are matched as exact strings, so only these two spellings are reported.
   */
  private static final Set<String> LONG_TYPES = ContainerUtil.newHashSet("integer", "boolean");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      // Created once per visitor and shared by every problem that visitor registers.
      private final PhpConvertToShortFormQuickFix QUICK_FIX = PhpConvertToShortFormQuickFix.createInstance();

      @Override
      public void visitPhpDocType(PhpDocType type) {
        if (LONG_TYPES.contains(type.getName())) {
          holder.registerProblem(type, PhpBundle.message("inspection.message.psr.short.form.type.keywords.should.be.used"), QUICK_FIX);
        }
      }
    };
  }

  private static final class PhpConvertToShortFormQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
      return PhpBundle.message("psr.12.convert.to.short.form");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // Any name other than "integer" becomes "bool"; this holds only because the visitor reports
      // just the two names in LONG_TYPES, which also keeps the cast to PhpDocType valid.
      element.replace(PhpPsiElementFactory
                        .createPhpDocType(project, "integer".equals(((PhpDocType)element).getName()) ? "int" : "bool"));
    }

    private static PhpConvertToShortFormQuickFix createInstance() {
      return new PhpConvertToShortFormQuickFix();
    }
  }
}
