/*
 * Flags class constants that are not final, not private and for which
 * PhpAnnotatorVisitor.isInsideHierarchy returns false, on PHP 8.1 or newer. The visitor registers
 * each such constant with one shared quick fix. The fix builds a new single-constant "final const"
 * declaration from the constant's access, type, name and default value. It inserts that
 * declaration before the original constant list, then deletes the original field together with its
 * PhpDoc.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantsListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClassConstantCanBeFinalInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        // Constants that are already final or private, and non-constant fields, are never
        // reported.
        if (!field.isConstant() || field.getModifier().isFinal() || field.getModifier().isPrivate() || PhpAnnotatorVisitor.isInsideHierarchy(field)) {
          return;
        }

        holder.registerProblem(field, PhpBundle.message("inspection.message.can.be.final"),
                               PhpMakeClassConstantFinalQuickFix.INSTANCE);
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Final class constants are only valid from PHP 8.1, so lower language levels get no reports.
    return PhpLanguageLevel.PHP810;
  }

  private static class PhpMakeClassConstantFinalQuickFix extends PsiUpdateModCommandQuickFix {

    /**
     * The fix holds no state, so one instance is shared by every reported problem.
     */
    private static final PhpMakeClassConstantFinalQuickFix INSTANCE = new PhpMakeClassConstantFinalQuickFix();

    private PhpMakeClassConstantFinalQuickFix() {
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.make.final");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element may not be a Field; the fix then does nothing.
      final Field field = ObjectUtils.tryCast(element, Field.class);
      if (field == null) {
        return;
      }
      final PhpClassFieldsList parentList = field.getParentList();
      if (parentList == null) {
        return;
      }

      // .copyListWithSingleField(field, parentList) method returns copy with single field and specified parentList of field
      final PhpClassFieldsList constsList = FieldImpl.copyListWithSingleField(field, parentList);
      // The copy holds exactly this field, so the modifier, type and value read below belong to it
      // even when the original list declares several constants.
      final Field copiedField = ContainerUtil.getFirstItem(constsList.getFields());
      final PsiElement defaultValue = copiedField.getDefaultValue();
      // Without a default value no valid constant declaration can be written, so the fix stops and
      // leaves the code unchanged.
      if (defaultValue == null) {
        return;
      }

      // For a public constant typed int named X with value 1, this gives "int " and the statement
      // "class a{public final const int X = 1;}".
      final String typeDeclText = copiedField.getTypeDeclaration() != null ? copiedField.getTypeDeclaration().getText() + " " : "";
      final String constantStatement =
        String.format("class a{%s final const %s%s = %s;}", copiedField.getModifier().getAccess(), typeDeclText, copiedField.getName(), defaultValue.getText());
      // The declaration is wrapped in a dummy class because a constant list only parses inside a
      // class body; the factory pulls the constants list out of it.
      final PhpClassConstantsListImpl list = PhpPsiElementFactory.createPhpPsiFromText(project, PhpClassConstantsListImpl.class, constantStatement);
      // The original list is the anchor, so insertion must happen before the field is removed.
      parentList.getParent().addBefore(list, parentList);

      // Only this field is removed; sibling constants in the same list stay where they were and
      // remain non-final.
      PhpMoveClassMemberBase.removeFieldWithPhpDoc(field);
    }
  }
}
