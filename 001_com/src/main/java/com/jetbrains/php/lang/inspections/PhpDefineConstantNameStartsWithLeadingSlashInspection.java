/*
 * Flags `define()` calls whose constant name starts with a string literal beginning with one or
 * two backslashes, because PHP keeps that prefix in the name. Only the leading backslashes are
 * highlighted, and a quick fix rewrites the literal without them. The visitor and the fix both use
 * getLeadingSlashRangeLength, so the highlighted range and the removed prefix always have the same
 * length.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpDefineConstantNameStartsWithLeadingSlashInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpConstant(Constant constant) {
        if (constant instanceof PhpDefineImpl) {
          // ArrayUtil.getFirstElement yields null for an empty parameter array, so a `define()`
          // with no arguments is never reported.
          PsiElement name = ArrayUtil.getFirstElement(((PhpDefineImpl)constant).getParameters());
          // Only the first operand is checked, so a name built by concatenation is still caught
          // when its leading part is a literal.
          PsiElement firstPart = name != null ? ContainerUtil.getFirstItem(PhpDefineImpl.collectOperands(name)) : null;
          if (firstPart instanceof StringLiteralExpression) {
            String value = ((StringLiteralExpression)firstPart).getContents();
            int prefixLength = getLeadingSlashRangeLength(value);
            if (prefixLength > 0) {
              // The highlight starts at the value range's start offset rather than the element's,
              // so the opening quote is skipped and exactly prefixLength characters are marked.
              TextRange contents = ((StringLiteralExpression)firstPart).getValueRange();
              holder.registerProblem(
                firstPart, TextRange.create(contents.getStartOffset(), contents.getStartOffset() + prefixLength),
                PhpBundle.message("inspection.message.leading.slash.in.constant.fqn.will.not.be.trimmed.by.php"),
                PhpRemoveLeadingSlashQuickFix.INSTANCE
              );
            }
          }
        }
      }
    };
  }

  /**
   * Counts at most two leading backslash characters of the raw contents: "Foo" or "" gives 0,
   * "\Foo" gives 1, and "\\\Foo" gives 2, because a third backslash is never counted.
   */
  private static int getLeadingSlashRangeLength(String value) {
    int length = 0;
    if (!value.isEmpty() && value.charAt(0) == '\\') {
      length++;
      if (value.length() > 1 && value.charAt(1) == '\\') {
        length++;
      }
    }
    return length;
  }

  private static class PhpRemoveLeadingSlashQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * The fix holds no state, so one shared instance serves every registered problem.
     */
    static final LocalQuickFix INSTANCE = new PhpRemoveLeadingSlashQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.leading");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The cast holds because the visitor registers problems only on StringLiteralExpression
      // elements.
      StringLiteralExpression string = (StringLiteralExpression)element;
      String value = string.getContents();
      // The prefix length is recomputed from the current contents, and the replacement literal
      // keeps the original quote style.
      string.replace(PhpPsiElementFactory.createStringLiteralExpression(project, value.substring(getLeadingSlashRangeLength(value)), string.isSingleQuote()));
    }
  }
}
