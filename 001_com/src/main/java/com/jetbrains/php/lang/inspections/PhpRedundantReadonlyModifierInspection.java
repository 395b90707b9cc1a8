/*
 * Flags a readonly modifier on a property declaration or a constructor-promoted parameter when the
 * enclosing class is itself declared readonly, and offers a quick fix that takes it away. The
 * visitor sends both property lists and promoted parameters to one check. That check finds the
 * readonly keyword, tests the containing class, and registers a problem highlighted like unused
 * code. The fix either deletes the keyword or, when no visibility modifier sits beside it,
 * replaces it with public, so the member keeps a modifier and still declares a property.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRedundantReadonlyModifierInspection extends PhpInspection {

  /**
   * Readonly classes exist only from PHP 8.2, so the inspection is not run for lower language
   * levels.
   */
  @Override
  @Nullable
  protected PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP820;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassFieldsList(final PhpClassFieldsList classFieldsList) {
        PhpModifierList modifierList = classFieldsList.getModifierList();
        if (modifierList != null) {
          doCheck(modifierList);
        }
      }

      @Override
      public void visitPhpParameter(final Parameter parameter) {
        // Only promoted parameters declare properties; ordinary parameters are skipped.
        if (parameter.isPromotedField()) {
          doCheck(parameter);
        }
      }

      private void doCheck(@NotNull PsiElement element) {
        // Both property lists and promoted parameters pass through here, so the keyword lookup is
        // delegated to FieldImpl.getReadonlyKeyword rather than read from one element type.
        final PsiElement readonlyKeyword = FieldImpl.getReadonlyKeyword(element);
        if (readonlyKeyword != null) {
          PhpClass containingClass = PhpPsiUtil.getParentOfClass(element, PhpClass.class);
          if (containingClass != null && containingClass.isReadonly()) {
            // The visibility modifier is searched among the siblings of the readonly keyword. For
            // example, `readonly int $x` has none, and plain deletion would leave `int $x`, which
            // is no longer a promoted parameter or a valid property, so the fix is told to write
            // public instead.
            PsiElement visibilityModifier = PhpPsiUtil.getChildOfType(readonlyKeyword.getParent(), PhpTokenTypes.tsVISIBILITY_MODIFIERS);
            holder.registerProblem(readonlyKeyword, PhpBundle.message("inspection.message.readonly.modifier.redundant"),
                                   ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                                   new PhpDeleteReadonlyQuickFix(visibilityModifier == null));
          }
        }
      }
    };
  }

  private static class PhpDeleteReadonlyQuickFix extends PsiUpdateModCommandQuickFix {

    /**
     * Chosen when the problem is registered; it picks both the fix label and whether the keyword
     * is replaced or deleted.
     */
    private final boolean myMakePublic;

    private PhpDeleteReadonlyQuickFix(boolean makePublic) {
      myMakePublic = makePublic;
    }

    @Override
    public @NotNull String getFamilyName() {
      return myMakePublic ? PhpBundle.message("intention.family.name.replace.readonly.with.public") :
             PhpBundle.message("intention.family.name.delete.readonly");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      deleteRedundantReadonlyModifier(project, element, myMakePublic);
    }
  }

  /**
   * The public keyword is taken from a throwaway modifier list built by the factory, because
   * replace needs a real PSI element. The assert relies on that generated list containing a public
   * keyword.
   */
  public static void deleteRedundantReadonlyModifier(@NotNull Project project, final PsiElement readonlyModifier, boolean makePublic) {
    if (makePublic) {
      final PhpModifierList modifierList = PhpPsiElementFactory.createModifierList(project, PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC);
      final PsiElement publicKw = PhpPsiUtil.getChildOfType(modifierList, PhpTokenTypes.kwPUBLIC);
      assert publicKw != null;
      readonlyModifier.replace(publicKw);
    }
    else {
      readonlyModifier.delete();
    }
  }
}
