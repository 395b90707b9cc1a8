/*
 * Reports any modifier list that contains the var keyword and offers a fix that replaces the list
 * with a public modifier list. The visitor checks each modifier list's direct tokens. The fix
 * builds a new list from a modifier constant and puts it in place of the flagged one.
 */
package com.jetbrains.php.lang.inspections.psr12;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpVarUsageInspection extends PhpInspection implements CleanupLocalInspectionTool {
  /**
   * Shared by all visitors, because createInstance returns the same singleton.
   */
  private static final PhpFixVarQuickFix QUICK_FIX = PhpFixVarQuickFix.createInstance();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpModifierList(PhpModifierList modifierList) {
        // Only direct child tokens of the list's node are checked for var; an empty result means
        // no var keyword is present.
        if (!ArrayUtil
          .isEmpty(modifierList.getNode().getChildren(TokenSet.create(PhpTokenTypes.kwVAR)))) {
          holder.registerProblem(modifierList, PhpBundle.message("inspection.message.psr.usage.var"), QUICK_FIX);
        }
      }
    };
  }

  private static final class PhpFixVarQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * Holds no state, so one instance is reused.
     */
    private static final PhpFixVarQuickFix INSTANCE = new PhpFixVarQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("psr.12.replace.var.with.public");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The whole modifier list is replaced, not only the var token, with the list the factory
      // makes for PUBLIC_IMPLEMENTED_DYNAMIC.
      element.replace(PhpPsiElementFactory.createModifierList(project, PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC));
    }

    /**
     * Returns the singleton rather than a new object.
     */
    private static PhpFixVarQuickFix createInstance() {
      return INSTANCE;
    }
  }
}
