/*
 * Quick fix that changes a property's declared type to a type inferred elsewhere, and keeps the
 * class hierarchy consistent. For a non-private field, it gathers the field plus every overriding
 * and super field. It validates all of them before changing any, so the update is all-or-nothing.
 * When validation fails, an error is shown only in on-the-fly mode. The preview path edits only
 * the target field, and canApplyFix lets callers check up front that the whole hierarchy lies in
 * the project.
 */
package com.jetbrains.php.lang.inspections.quickfix.type;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the inferred type to the property type.
 * The property should be in the current project.
 */
public class PhpAddInferredTypeAsPropertyTypeQuickFix extends PhpQuickFixBase {
  private final PhpType myInferredType;
  private final String myTypeStr;
  /**
   * Controls whether a validation failure is reported to the user or silently dropped, as in batch
   * runs.
   */
  private final boolean myIsOnTheFly;

  public PhpAddInferredTypeAsPropertyTypeQuickFix(@NotNull PhpType type, @NotNull String typeStr, boolean isOnTheFly) {
    super();
    myTypeStr = typeStr;
    myInferredType = type;
    myIsOnTheFly = isOnTheFly;
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getName() {
    return PhpBundle.message("quickfix.change.field.type.add.inferred.type.name", myTypeStr);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("quickfix.change.field.type.add.inferred.type.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Field field = PhpChangeFieldTypeToMatchSuperQuickFix.getTargetField(descriptor.getStartElement());

    if (field == null) {
      return;
    }

    // Nothing to do when the declared type already equals the inferred one.
    if (field.getDeclaredType().equals(myInferredType)) {
      return;
    }

    List<Field> fieldsInHierarchy = getFieldsInHierarchy(field);

    // Validation runs over the full list before any update, so one bad element blocks changes to
    // all of them.
    String errorMessage = validateElementsChange(fieldsInHierarchy);
    if (errorMessage == null) {
      fieldsInHierarchy.forEach(f -> f.updateType(myInferredType));
    } else if (myIsOnTheFly) {
      showErrorMessage(project, errorMessage, field);
    }
  }

  @NotNull
  private static List<Field> getFieldsInHierarchy(Field field) {
    List<Field> fieldsInHierarchy = new SmartList<>();
    fieldsInHierarchy.add(field);

    // A private field is left alone in the hierarchy walk, so only the field itself is updated.
    if (!field.getModifier().isPrivate()) {
      // Each processor returns true so that the traversal continues to visit every matching field.
      PhpClassHierarchyUtils.processOverridingFields(field, (member, aClass, phpClass) -> {
        fieldsInHierarchy.add(member);
        return true;
      });

      PhpClassHierarchyUtils.processSuperFields(field, (member, aClass, phpClass) -> {
        fieldsInHierarchy.add(member);
        return true;
      });
    }
    return fieldsInHierarchy;
  }

  /**
   * Checks only project membership, not writability; read-only files are caught later by
   * validateElementsChange.
   */
  public static boolean canApplyFix(@NotNull Field field) {
    return ContainerUtil.all(getFieldsInHierarchy(field), element -> element.getManager().isInProject(element));
  }

  @NlsContexts.HintText
  @Nullable
  private static String validateElementsChange(@NotNull List<? extends PsiElement> elements) {
    // Returns the message for the first failing element. The read-only check comes before the
    // project check.
    for (PsiElement element : elements) {
      if (!element.isWritable()) {
        return PhpBundle.message("quickfix.change.field.type.add.inferred.type.error.read.only",
                                 element.getContainingFile().getName());
      }

      // Preview elements are exempt from the in-project check, so validation does not reject them
      // for being outside the project.
      if (!IntentionPreviewUtils.isPreviewElement(element) && !element.getManager().isInProject(element)) {
        return PhpBundle.message("quickfix.change.field.type.add.inferred.type.error.non.project",
                                 element.getContainingFile().getName());
      }
    }
    return null;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    Field field = PhpChangeFieldTypeToMatchSuperQuickFix.getTargetField(previewDescriptor.getStartElement());

    // The preview updates just the target field rather than the whole hierarchy. It reports DIFF
    // only when the type actually changes, and EMPTY otherwise.
    if (field != null) {
      if (!field.getDeclaredType().equals(myInferredType)) {
        field.updateType(myInferredType);

        return IntentionPreviewInfo.DIFF;
      }
    }

    return IntentionPreviewInfo.EMPTY;
  }
}
