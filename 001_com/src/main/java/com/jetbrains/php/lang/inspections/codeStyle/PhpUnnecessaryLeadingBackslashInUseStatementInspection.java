/*
 * Flags a leading backslash on the target of a PHP use import, leaving trait imports inside
 * classes alone. Only the backslash is highlighted. The quick fix parses a fresh use statement
 * without the backslash and puts its reference in place of the old one. isAbsoluteReference is
 * shared by the visitor and the fix, so reporting and fixing apply the same test.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseImportQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpUnnecessaryLeadingBackslashInUseStatementInspection extends PhpInspection implements CleanupLocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUse(final PhpUse expression) {
        PhpReference reference = expression.getTargetReference();

        // A use statement naming a trait inside a class is skipped even when its name starts with
        // a backslash.
        if (isAbsoluteReference(reference) && !expression.isTraitImport()) {
          // The range (0, 1) covers just the backslash character at the start of the reference.
          holder.registerProblem(reference, PhpBundle.message("inspection.message.unnecessary.leading.slash"),
                                 ProblemHighlightType.LIKE_UNUSED_SYMBOL, TextRange.create(0, 1),
                                 PhpRemoveLeadingSlashQuickFix.INSTANCE);
        }
      }
    };
  }

  private static boolean isAbsoluteReference(final PhpReference reference) {
    // A null reference yields false. For "\Foo\Bar" the namespace part starts with '\', so the
    // reference counts as absolute.
    return reference != null && StringUtil.startsWithChar(reference.getImmediateNamespaceName(), '\\');
  }

  private static class PhpRemoveLeadingSlashQuickFix extends PsiUpdateModCommandQuickFix {
    static final LocalQuickFix INSTANCE = new PhpRemoveLeadingSlashQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.leading");
    }

    @Override
    public @NotNull @IntentionName String getName() {
      // The action text shown to the user is the same as the family name.
      return getFamilyName();
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The same test is run again on the enclosing reference found from the element. A null or
      // non-absolute reference leaves the code as it is.
      final PhpReference classReference = PhpPsiUtil.getParentOfClass(element, false, PhpReference.class);
      if (!isAbsoluteReference(classReference)) {
        return;
      }

      // Builds "use <keyword> <name>" with the first character dropped, so "\Foo\Bar" becomes
      // "Foo\Bar". The keyword comes from PhpBaseImportQuickFix.getKeyword, which keeps the
      // import's kind. The PhpReference parsed from that text replaces the old one.
      classReference.replace(PhpPsiElementFactory.createPhpPsiFromText(project, PhpReference.class,
                                                                       String.format("use %s %s",PhpBaseImportQuickFix.getKeyword(classReference).getValue(),
                                                                                     classReference.getText().substring(1))));
    }
  }
}
