/*
 * Converts a promoted constructor parameter into a traditional class property plus an assignment
 * in the enclosing method body. invoke reads the parameter's visibility, set-visibility, final,
 * readonly, hook, default-value and type information and builds a field declaration from it. It
 * moves any property hooks into that declaration, inserts it into the class, and then strips the
 * promotion modifiers from the parameter so that it becomes a plain parameter. Attributes that
 * target properties are copied to the new field, and the assignment `$this->name = $name;` is
 * prepended to the method body.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.inspections.attributes.PhpAddAttributeQuickFixBase;
import com.jetbrains.php.lang.inspections.attributes.PhpInapplicableAttributeTargetDeclarationInspection;
import com.jetbrains.php.lang.inspections.attributes.PhpRemoveAttributeQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bound to a Parameter, but invoke casts it to PhpPromotedFieldParameterImpl, so it may only be
 * created for promoted-field parameters.
 */
public class PhpReplacePromotedFieldWithTraditionalQuickFix extends PsiUpdateModCommandAction<Parameter> {

  public PhpReplacePromotedFieldWithTraditionalQuickFix(@NotNull Parameter element) {
    super(element);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull Parameter startElement, @NotNull ModPsiUpdater updater) {
    PhpPromotedFieldParameterImpl promotedField = (PhpPromotedFieldParameterImpl)startElement;
    Project project = context.project();

    // copy visibility
    PhpModifier modifier = promotedField.getModifier();

    // The new field must go into the enclosing class; without one, nothing is edited.
    PhpClass containingClass = PhpPsiUtil.getParentOfClass(startElement, PhpClass.class);
    if (containingClass == null) {
      return;
    }

    List<PsiElement> tokens = PhpPsiUtil.getChildrenOfType(promotedField, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
    // The visibility tokens can include set-operation modifiers such as a private(set) form, so
    // the first token that is not one of these is taken as the main visibility.
    PsiElement visibility = ContainerUtil.find(tokens, token -> ! PhpModifierListImpl.isSetOperationModifier(token));
    PsiElement setVisibility = PhpModifierListImpl.getSetOperationModifierPsiElement(promotedField);
    PsiElement finalKeyword = promotedField.getFinalKeyword();

    // A parameter with none of these markers has nothing to convert, so the action returns before
    // any edit.
    if (visibility == null && setVisibility == null && finalKeyword == null && !promotedField.hasPropertyHooksContainer() &&
        !promotedField.isReadonly()) {
      return;
    }

    PsiElement defaultValue = promotedField.getDefaultValue();
    String fieldName = promotedField.getName();

    // The default is copied only for non-readonly parameters whose value is allowed as a field
    // default; the parameter keeps its own default either way.
    boolean keepDefaultValue = defaultValue != null && !promotedField.isReadonly() && PhpCodeValidationUtil.isAllowedAsFieldDefaultValue(defaultValue);
    // In a readonly class every property is already readonly, so the keyword is written on the
    // field only when the class itself is not readonly.
    boolean isExplicitReadonly = promotedField.isReadonly() && !containingClass.isReadonly();
    PhpPsiElement traditionalField = PhpPsiElementFactory.createClassField(project, modifier, isExplicitReadonly, fieldName, keepDefaultValue ? defaultValue.getText() : null,
                                                                           PhpRefactoringUtil.createFieldTypeDeclaration(project, promotedField.getDeclaredType(), containingClass), null, finalKeyword != null);
    // Hooks are moved into the generated field before insertion, so the inserted member already
    // carries them.
    insertPropertyHooks(project, promotedField, traditionalField);
    PsiElement newField = PhpCodeEditUtil.insertClassMember(containingClass, traditionalField);

    // The set-operation helper runs on the token before the token itself is deleted from the
    // parameter.
    if (setVisibility != null) {
      PhpDeleteElementQuickFix.deleteSetOperation(setVisibility);
      setVisibility.delete();
    }

    // Deleting the parameter's visibility is part of turning it into a plain parameter.
    if (visibility != null) {
      visibility.delete();
    }
    else {
      // When the parameter had no main visibility, the visibility on the generated field is
      // removed, so the field does not gain an explicit modifier the parameter lacked.
      if (newField instanceof PhpClassFieldsList classFieldsList) {
        PsiElement newVisibility = PhpFieldCanBePromotedInspection.getVisibilityModifier(classFieldsList.getModifierList());
        if (newVisibility != null) {
          newVisibility.delete();
        }
      }
    }

    if (promotedField.isReadonly()) {
      PsiElement readonlyNode = FieldImpl.getReadonlyKeyword(promotedField);
      if (readonlyNode != null) {
        readonlyNode.delete();
      }
    }

    if (finalKeyword != null) {
      finalKeyword.delete();
    }

    // For example, an attribute whose declaration targets only TARGET_PROPERTY is copied and
    // removed, one that targets both properties and parameters is copied and kept, and one that
    // targets only parameters is left untouched.
    List<PhpAttribute> attributesToCopy = new ArrayList<>();
    List<PhpAttribute> attributesToRemove = new ArrayList<>();
    for (PhpAttribute attribute : promotedField.getAttributes()) {
      List<@NotNull PhpAttribute> rootAttributes = PhpInapplicableAttributeTargetDeclarationInspection.getRootAttributes(attribute);
      Collection<@NotNull PhpExpectedFunctionArgument> arguments = PhpInapplicableAttributeTargetDeclarationInspection.collectArguments(rootAttributes);
      boolean targetsProperty = PhpInapplicableAttributeTargetDeclarationInspection.existsRootDeclaration(arguments, "TARGET_PROPERTY");
      if (targetsProperty) {
        attributesToCopy.add(attribute);
      }
      if (targetsProperty && !PhpInapplicableAttributeTargetDeclarationInspection.existsRootDeclaration(arguments, "TARGET_PARAMETER")) {
        attributesToRemove.add(attribute);
      }
    }

    for (PhpAttribute attribute : attributesToCopy) {
      // Assumes insertClassMember returned a PhpClassFieldsList for the generated field.
      PhpAddAttributeQuickFixBase.addAttribute((PhpClassFieldsList)newField, attribute.getText());
    }
    for (PhpAttribute attribute : attributesToRemove) {
      PhpRemoveAttributeQuickFix.removeAttribute(attribute);
    }

    // Finds the body of the method that holds the parameter; a promoted parameter is expected to
    // always sit in a method that has a body.
    PsiElement gs = PhpPsiUtil.getChildByCondition(PhpPsiUtil.getParentOfClass(promotedField, Method.class), GroupStatement.INSTANCEOF);
    assert gs != null;
    AssignmentExpression assignmentExpression =
      PhpPsiElementFactory.createPhpPsiFromText(project, AssignmentExpression.class,
                                                String.format("$this->%s =%s $%s;", fieldName, promotedField.isPassByRef() ? "&" : "", fieldName));
    // The parent of the assignment is the whole statement, including its semicolon, and it is
    // placed right after the body's first child so that it becomes the first statement.
    gs.addAfter(assignmentExpression.getParent(), gs.getFirstChild());
  }

  /**
   * Only runs when the project language level supports property hooks. It removes the field's
   * trailing semicolon, because a hooked property ends with its hook block, then adds the hook
   * container after the field's last child and deletes the original from the parameter.
   */
  private static void insertPropertyHooks(Project project, PhpPromotedFieldParameterImpl promotedField, PhpPsiElement traditionalField) {
    if (!PhpLanguageFeature.PROPERTY_HOOKS.isSupported(project)) {
      return;
    }
    PsiElement hooksContainer = FieldImpl.getPropertyHooksContainer(promotedField);
    if (hooksContainer == null) {
      return;
    }

    PsiElement semicolon = traditionalField.getLastChild();
    if (PhpPsiUtil.isOfType(semicolon, PhpTokenTypes.opSEMICOLON)) {
      semicolon.delete();
    }

    traditionalField.addAfter(hooksContainer, traditionalField.getLastChild());
    hooksContainer.delete();
  }

  @Override
  public @IntentionFamilyName @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with.traditional.property.declaration");
  }

  /**
   * High priority places this fix near the top of the list of offered actions.
   */
  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull Parameter element) {
    return Presentation.of(getFamilyName()).withPriority(PriorityAction.Priority.HIGH);
  }
}
