/*
 * Flags PHP 8.2+ classes that could be declared readonly and offers a quick fix that does so. A
 * class qualifies only when it has at least one own field and every own field is readonly. It must
 * not already be readonly, and it must not be a trait, an interface, or a class that uses traits.
 * An anonymous class qualifies only when the project supports anonymous readonly classes. Every
 * superclass and every direct subclass must already be readonly, because PHP does not allow
 * readonly and non-readonly classes to extend each other. The fix removes the field-level readonly
 * modifiers and then inserts the readonly keyword before the class keyword.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClassCanBeReadonlyInspection extends PhpInspection {
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP820;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // Anonymous classes have no name node, so the problem is anchored on their class keyword.
        ASTNode identifier = clazz.isAnonymous() ? clazz.getNode().findChildByType(PhpTokenTypes.kwCLASS) : clazz.getNameNode();
        if (identifier == null) {
          return;
        }
        if (clazz.isReadonly() ||
            clazz.isTrait() ||
            clazz.isAnonymous() && !PhpLanguageFeature.ANONYMOUS_READONLY_CLASSES.isSupported(clazz.getProject()) ||
            clazz.isInterface()) {
          return;
        }
        if (clazz.hasTraitUses()) {
          return;
        }
        if (ContainerUtil.exists(clazz.getSuperClasses(), Conditions.not(PhpClass::isReadonly))) {
          return;
        }
        if (ContainerUtil.exists(PhpClassHierarchyUtils.getDirectSubclasses(clazz), Conditions.not(PhpClass::isReadonly))) {
          return;
        }
        Field[] ownFields = clazz.getOwnFields(false);
        // An empty class is never reported. If a class has three fields and one is not readonly,
        // exists returns true and the class is skipped.
        if (ownFields.length != 0 && !ContainerUtil.exists(ownFields, Conditions.not(Field::isReadonly))) {
          holder
            .problem(identifier.getPsi(), PhpBundle.message("inspection.message.class.can.be.readonly"))
            .fix(new PhpMakeClassReadonlyQuickFix(clazz))
            .register();
        }
      }
    };
  }

  /**
   * Quick fix built on mod commands. It edits the class in place through the PSI.
   */
  public static class PhpMakeClassReadonlyQuickFix extends PsiUpdateModCommandAction<PhpClass> {

    public PhpMakeClassReadonlyQuickFix(@NotNull PhpClass clazz) {
      super(clazz);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.make.class.readonly");
    }

    @Override
    protected void invoke(@NotNull ActionContext actionContext, @NotNull PhpClass clazz, @NotNull ModPsiUpdater updater) {
      Project project = actionContext.project();

      // Field-level readonly modifiers become redundant once the class itself is readonly
      for (Field ownField : clazz.getOwnFields()) {
        if (ownField.isReadonly()) {
          PsiElement readonlyKeyword = PhpHierarchyChecksInspection.getReadonlyKeyword(ownField);
          // This cannot be null, because the field was just checked with isReadonly.
          assert readonlyKeyword != null;
          PsiElement visibilityModifier = PhpPsiUtil.getChildOfType(readonlyKeyword.getParent(), PhpTokenTypes.tsVISIBILITY_MODIFIERS);
          // The last argument tells the deleter whether the field has no visibility modifier
          // alongside readonly.
          PhpRedundantReadonlyModifierInspection.deleteRedundantReadonlyModifier(project, readonlyKeyword, visibilityModifier == null);
        }
      }

      // A throwaway class is parsed from text only to get a readonly keyword element that can be
      // copied into the real class.
      PhpClass newClass = PhpPsiElementFactory.createFromText(project, PhpClass.class, "readonly class A {}");
      PsiElement readonlyKeyword = FieldImpl.getReadonlyKeyword(newClass);
      ASTNode classToken = clazz.getNode().findChildByType(PhpTokenTypes.kwCLASS);
      assert readonlyKeyword != null && classToken != null;

      // The copied range runs from the keyword through its next sibling in the template,
      // inclusive. It is inserted before the class token, so class A becomes readonly class A.
      clazz.addRangeBefore(readonlyKeyword, readonlyKeyword.getNextSibling(), classToken.getPsi());
    }
  }
}
