/*
 * Declares a missing field in the enclosing class for a field reference. If a real field with that
 * name and static state already exists, it only weakens that field's access so the reference can
 * reach it. invoke finds the class and name and hands off to insertFieldFromUsage. That method
 * takes the access from getAccessibleInContextAccess, builds the field with a type declaration
 * from the reference's global type, and attaches a doc comment from getDocComment. It then inserts
 * the field and opens a template on its first child. The public static helpers can also be called
 * by other actions.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.annotator.PhpAdjustMemberAccessFix;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.phpdoc.PhpRedundantDocCommentInspection;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.Collection;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 In case a non-existing property is accessed in the class code,
 suggest declaring the field in the class
 */
public final class PhpDeclareFieldIntention extends PhpUndefinedInConstructorIntentionBase {

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull FieldReference reference, @NotNull ModPsiUpdater updater) {
    PhpClass klazz = PhpPsiUtil.getParentOfClass(reference, PhpClass.class);
    String name = reference.getName();
    // Without an enclosing class or a name there is nothing to declare, so the action changes
    // nothing.
    if (klazz != null && name != null) {
      insertFieldFromUsage(klazz, reference, name, updater);
    }
  }

  public static void insertFieldFromUsage(@NotNull PhpClass klazz,
                                          @NotNull MemberReference fieldReference,
                                          @NotNull String name, @NotNull ModPsiUpdater updater) {
    Project project = klazz.getProject();

    PhpType type = fieldReference.getGlobalType();
    PhpModifier.Access accessibleInContextAccess = getAccessibleInContextAccess(project, klazz, fieldReference);

    if (klazz instanceof PhpClassImpl classImpl) {
      // PhpDoc properties and renamable fake elements are skipped, so only a real declared field
      // with the same name and static state stops a new one from being created.
      var existingField = ContainerUtil.find(classImpl.findOwnFieldsByName(name, fieldReference.getReferenceType().isStatic(), false),
                                candidate -> !(candidate instanceof PhpDocProperty) &&
                                             !(candidate instanceof PhpClassImpl.MyRenamableFakePsiElement));
      if (existingField != null) {
        PhpModifier.Access existingFieldAccess = existingField.getModifier().getAccess();
        // The existing field is changed only when the required access is weaker than its current
        // one; otherwise it is left as it is.
        if (accessibleInContextAccess.isWeakerThan(existingFieldAccess)) {
          PhpAdjustMemberAccessFix.getDelegate(accessibleInContextAccess).weakenAccess(existingField);
        }

        // Returning here avoids a second declaration even when the existing access already
        // suffices.
        return;
      }
    }

    // The new field is never abstract, and it is static exactly when the reference is static.
    PhpModifier modifier = PhpModifier.instance(accessibleInContextAccess,
                                                PhpModifier.Abstractness.IMPLEMENTED,
                                                fieldReference.getReferenceType().isStatic() ? PhpModifier.State.STATIC : PhpModifier.State.DYNAMIC);

    // The declared type comes from the reference's global type, turned into a declaration in the
    // context of klazz.
    PhpPsiElement field = PhpPsiElementFactory.createClassField(project, modifier, false, name, null,
                                                                PhpRefactoringUtil.createFieldTypeDeclaration(project, type, klazz));

    PhpDocComment comment = getDocComment(project, field, klazz, type);
    // The template is built on the element returned by the insertion, because that is the one
    // placed in the class.
    PsiElement insertedField = PhpCodeEditUtil.insertClassMemberWithPhpDoc(klazz, field, comment);

    createFieldTemplate(updater, (PhpPsiElement)insertedField);
  }

  public static void createFieldTemplate(@NotNull ModPsiUpdater updater, final PhpPsiElement insertedField) {
    // The first PSI child of the inserted field becomes an editable template field preset to its
    // own text, so it can be changed right after insertion.
    PsiElement accessElement = insertedField.getFirstPsiChild();

    if (accessElement != null) {
      updater.templateBuilder().field(accessElement, accessElement.getText());
    }
  }

  public static @NotNull PhpModifier.Access getAccessibleInContextAccess(@NotNull Project project,
                                                                         @NotNull PhpClass klazz,
                                                                         @NotNull MemberReference fieldReference) {
    // The strictest access that still lets this reference reach the field is worked out from the
    // classes in the reference's current scope.
    Collection<PhpClass> current = PhpAnnotatorVisitor.resolveCurrentScope(fieldReference, null);
    PhpModifier.Access accessibleInContextAccess =
      PhpAnnotatorVisitor.getStrictestAccessibleInContextReferenceAccess(fieldReference, klazz, current);

    PhpCodeStyleSettings settings = CodeStyle.getSettings(project).getCustomSettings(PhpCodeStyleSettings.class);
    PhpModifier.Access defaultVisibility = settings.FIELDS_DEFAULT_VISIBILITY;

    // The configured default visibility is used only when it is weaker than what the context
    // requires, so the result is never stricter than the reference needs.
    return defaultVisibility.isWeakerThan(accessibleInContextAccess) ? defaultVisibility : accessibleInContextAccess;
  }

  public static @Nullable PhpDocComment getDocComment(@NotNull Project project,
                                                      @Nullable PsiElement classFields,
                                                      @NotNull PhpClass klazz,
                                                      @NotNull PhpType docType) {
    PhpDocComment docComment = null;

    // No doc comment is built when the doc-comment template for classFields is null or empty, and
    // the method then returns null.
    if (!PhpDocCommentGenerator.isTemplateNullOrEmpty(classFields)) {
      String typeHint = PhpDocUtil.getTypePresentation(project, docType, PhpCodeInsightUtil.findScopeForUseOperator(klazz));
      HashMap<String, String> additionalAttributes = new HashMap<>();
      // These values fill the TYPE_HINT and CLASS_NAME attributes of the template. The type hint
      // is rendered against the use-operator scope of klazz.
      additionalAttributes.put("TYPE_HINT", typeHint);
      additionalAttributes.put("CLASS_NAME", klazz.getName());

      docComment = PhpDocCommentGenerator.constructDocComment(project, classFields, additionalAttributes);

      Field field = PhpPsiUtil.getChildByCondition(classFields, Field.INSTANCEOF);
      // Without a Field child there is nothing to check the comment against, so it is dropped. A
      // comment judged redundant for the field is dropped as well.
      if (field == null) {
        docComment = null;
      }
      else if (docComment != null) {
        if (PhpRedundantDocCommentInspection.isRedundantPropertyDocComment(project, field, docComment)) {
          docComment = null;
        }
      }
    }

    return docComment;
  }

  @Override
  public @NotNull String getFamilyName() {
    return getFamilyNameText();
  }

  @IntentionFamilyName
  public static String getFamilyNameText() {
    return PhpBundle.message("intention.declare.missing.field");
  }
}
