/*
 * Reports PHP fields whose declared type disagrees with the type in their PHPDoc @var tag, for PHP
 * 7.4 and later. The visitor compares both types after making them global, and on a mismatch marks
 * the @var tag. It always offers a fix that rewrites the tag from the declared type. It also
 * offers a fix that rewrites the declaration from the doc type, when the doc type can be written
 * as a field type at the project's language level.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpMissingFieldTypeInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDocFieldTypeMismatchInspection extends PhpInspection {
  /**
   * One shared instance serves every reported problem; the fix class has no fields, so it keeps no
   * per-problem state.
   */
  private static final PhpDocUpdateFieldTypeQuickFix UPDATE_DOC_TYPE =
    new PhpDocUpdateFieldTypeQuickFix();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        Project project = field.getProject();
        PhpDocComment docComment = field.getDocComment();
        PhpType declaredType = field.getDeclaredType();

        // Fields without a declared type are skipped, so only typed fields are compared.
        if (docComment == null || declaredType.isEmpty() || PhpDocUtil.hasOnlyNoInspectionTag(docComment)) return;

        PhpDocParamTag varTag = docComment.getVarTag();
        if (varTag == null) return;

        // Both sides are converted with global(project) before the comparison, so the doc type and
        // the declared type are matched in the same resolved form.
        PhpType docType = varTag.getDocType().global(project);
        if (!PhpDocSignatureInspection.typesMatch(project, docType, declaredType.global(project))) {
          // The message argument is 1 for a constant and 0 otherwise, so one bundle key covers
          // both wordings.
          holder.registerProblem(varTag, PhpBundle.message("inspection.doc.field.type.mismatch", field.isConstant() ? 1 : 0),
                                 getFixes(project, docType, field));
        }
      }

      private static LocalQuickFix @NotNull [] getFixes(@NotNull Project project, @NotNull PhpType docType, @NotNull Field field) {
        if (isSupported(project, docType)) {
          // A single non-null type, or any number of types once union types are supported, can
          // become a declaration; otherwise only the doc fix is returned.
          if (docType.filterNull().size() == 1 || PhpLanguageFeature.UNION_TYPES.isSupported(project)) {
            // The second argument is true whenever the doc type has more than one member, null
            // included.
            String docTypePresentation = PhpTypeDeclarationImpl.createTypeToAdd(field, docType.size() > 1, docType);
            final PhpUpdateFieldTypeFromPhpDocQuickFix updateFieldTypeFix =
              new PhpUpdateFieldTypeFromPhpDocQuickFix(docTypePresentation, field.isConstant());
            // The doc-update fix comes first, then the fix that changes the declaration.
            return new LocalQuickFix[]{UPDATE_DOC_TYPE, updateFieldTypeFix};
          }
        }
        return new LocalQuickFix[]{UPDATE_DOC_TYPE};
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP740;
  }

  /**
   * Walks up from the tag to its enclosing doc comment and returns the owner only if it is a
   * Field; otherwise it returns null.
   */
  public static @Nullable Field getTagOwner(@NotNull PhpDocParamTag tag) {
    PhpDocComment docComment = PhpPsiUtil.getParentOfClass(tag, PhpDocComment.class);
    if (docComment == null) return null;
    return ObjectUtils.tryCast(docComment.getOwner(), Field.class);
  }

  private static boolean isSupported(@NotNull Project project, @NotNull PhpType docType) {
    // A doc type of exactly false or exactly null can be declared only where standalone null and
    // false are supported.
    if (docType.equals(PhpType.FALSE) || docType.equals(PhpType.NULL)) {
      return PhpLanguageFeature.STANDALONE_NULL_FALSE.isSupported(project);
    }
    PhpType filteredDocType = docType.filterOut(PhpMissingFieldTypeInspection.NOT_APPLICABLE_TYPE_IN_FIELD_DECLARATION);
    // The type is rejected if filtering removed any member or if it overlaps void, so a doc type
    // such as void never yields a declaration fix.
    return filteredDocType.size() == docType.size() && !PhpType.intersects(docType, PhpType.VOID);
  }

  private static class PhpDocUpdateFieldTypeQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
      return getFixName();
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The fix re-derives the field from the tag, and does nothing if the element is no longer a
      // @var tag with a Field owner.
      PhpDocParamTag varTag = ObjectUtils.tryCast(element, PhpDocParamTag.class);
      if (varTag == null) return;

      Field tagOwner = getTagOwner(varTag);
      if (tagOwner == null) return;

      PhpTypeDeclarationImpl.update(varTag, tagOwner.getDeclaredType());
    }
  }

  @Nls
  public static String getFixName() {
    return PhpBundle.message("quickfix.phpdoc.update.type");
  }
}
