/*
 * Reports a field's default value as redundant when the field is assigned on a path that
 * fieldAssignmentAlwaysReachable accepts, and offers a fix that drops the initializer. The
 * highlight covers only the text after the field name. The fix rebuilds the field through the PSI
 * factory from its modifier, readonly flag and name, then swaps it in place of the old field.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpUnusedFieldDefaultValueInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        PsiElement defaultValue = field.getDefaultValue();
        // A field with no default value has nothing to report.
        if (defaultValue == null || !PhpTypeAnalyserVisitor.fieldAssignmentAlwaysReachable(field, true)) {
          return;
        }
        PsiElement identifier = field.getNameIdentifier();
        // Without a name identifier, the start of the highlight range cannot be computed.
        if (identifier == null) {
          return;
        }

        // highlight from the end of the field name to the end of the default value
        TextRange range = TextRange.create(identifier.getTextRangeInParent().getEndOffset(),
                                           defaultValue.getTextRangeInParent().getEndOffset());
        // For "$count = 0" the highlighted range is " = 0", which leaves the name itself unmarked.
        holder.registerProblem(field, PhpBundle.message("inspection.php.unused.field.default.value.description"),
                               ProblemHighlightType.LIKE_UNUSED_SYMBOL,  range,
                               PhpRemoveFieldDefaultValueQuickFix.INSTANCE);
      }
    };
  }

  public static class PhpRemoveFieldDefaultValueQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * One stateless instance is shared by every reported problem.
     */
    @SuppressWarnings("InspectionDescriptionNotFoundInspection")
    private static final LocalQuickFix INSTANCE = new PhpRemoveFieldDefaultValueQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("remove.redundant.initializer");
    }

    @Override
    protected void applyFix(@NotNull Project project,
                            @NotNull PsiElement element,
                            @NotNull ModPsiUpdater updater) {
      // The problem is registered on the field, so this lookup normally finds it. A null result
      // leaves the file untouched.
      Field field = PhpPsiUtil.getParentOfClass(element, false, Field.class);
      if (field == null) {
        return;
      }

      // The whole field element is replaced rather than only its initializer being deleted.
      field.replace(createFieldWithoutDefaultValue(project, field));
    }

    public static @NotNull PsiElement createFieldWithoutDefaultValue(@NotNull Project project, Field field) {
      // The two trailing nulls are what leave the new declaration without a default value.
      PhpPsiElement classFields = PhpPsiElementFactory.createClassField(project, field.getModifier(), field.isReadonly(), field.getName(), null, null);
      // The factory returns a containing element, so the class field has to be taken out of it
      // before use.
      PsiElement fieldWithoutDefaultValue = PhpPsiUtil.getChildOfType(classFields, PhpStubElementTypes.CLASS_FIELD);
      assert fieldWithoutDefaultValue != null;
      return fieldWithoutDefaultValue;
    }
  }
}
