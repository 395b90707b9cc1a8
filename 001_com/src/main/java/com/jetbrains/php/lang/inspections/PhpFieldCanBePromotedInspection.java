/*
 * Reports constructor parameters that could replace a field through constructor promotion. For
 * each non-promoted constructor parameter, findMatchingField looks for an own non-static field
 * with the same name, type and a compatible default value. Assignments that copy such a parameter
 * into its field and form a whole statement are then collected. Each one that the control-flow
 * walk reaches without meeting an exit point is reported with a shared quick fix. The fix runs
 * findMatchingField again and moves the default value, nullability, modifiers, property hooks and
 * attributes onto the parameter. It then deletes the field with its PhpDoc, and finally the
 * assignment statement.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class PhpFieldCanBePromotedInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      
      @Override
      public void visitPhpMethod(final Method method) {
        // Only constructors can declare promoted parameters, so every other method is skipped.
        if (method.getMethodType(false) != Method.MethodType.CONSTRUCTOR) {
          return;
        }
        final PhpClass clazz = method.getContainingClass();
        if (clazz == null) {
          return;
        }

        Collection<Field> fields = getOwnFields(clazz);
        // Already promoted parameters are dropped, and each remaining one is mapped to its
        // matching field. Null matches are discarded, so the map holds only candidate
        // parameter/field pairs.
        Map<Parameter, Field> possiblePromotedFieldsParameters =
          StreamEx.of(method.getParameters())
            .remove(Parameter::isPromotedField)
            .mapToEntry(Function.identity(), p -> findMatchingField(fields, p))
            .nonNullValues()
            .toMap();
        if (possiblePromotedFieldsParameters.isEmpty()) {
          return;
        }
        Map<PhpAccessFieldByVariableInstruction, AssignmentExpression> instructionsToCheck = new HashMap<>();
        // Assignments such as $this->x = $x that copy a candidate parameter into a field are
        // collected. Only those that are the single child of their statement are kept, because the
        // fix deletes the whole statement.
        PhpRedundantAssignmentToPromotedFieldInspection.processAssignmentsDuplicatingPromotedField(
          method,
          possiblePromotedFieldsParameters.keySet(),
          (instruction, assignment) -> {
            PsiElement parent = assignment.getParent();
            if (parent instanceof Statement && parent.getChildren().length == 1) {
              instructionsToCheck.put(instruction, assignment);
            }
          }
        );

        for (PhpAccessFieldByVariableInstruction instructionToCheck : instructionsToCheck.keySet()) {
          // The walk from the entry point stops at the checked field-access instruction and clears
          // the flag if it meets an exit point. So the problem is reported only when the walk
          // found no exit, such as an early return, on its way to the assignment.
          Ref<Boolean> alwaysReachable = new Ref<>(true);
          PhpControlFlowUtil.processSuccessors(method.getControlFlow().getEntryPoint(),
            false,
            new PhpInstructionProcessor() {
              @Override
              public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
                if (instructionToCheck == instruction) {
                  return false;
                }
                return super.processAccessFieldByVariableInstruction(instruction);
              }

              @Override
              public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
                alwaysReachable.set(false);
                return false;
              }
            });
          if (alwaysReachable.get()) {
            AssignmentExpression assignment = instructionsToCheck.get(instructionToCheck);
            Parameter parameter = getAssignedParameter(assignment);
            if (parameter != null) {
              Field field = possiblePromotedFieldsParameters.get(parameter);
              if (field != null) {
                PhpClassFieldsList list = field.getParentList();
                // When the field is alone in its declaration list and carries a doc comment, the
                // subclass is used. It differs only in its family name, while the actual removal
                // of the PhpDoc is shared.
                PhpConvertToPromotedFieldQuickFix fix =
                  list != null && list.getFields().size() == 1 && field.getDocComment() != null
                  ? new PhpConvertToPromotedFieldAndRemoveDocCommentQuickFix(parameter, assignment)
                  : new PhpConvertToPromotedFieldQuickFix(parameter, assignment);
                // The same message and fix instance are registered on the assignment statement,
                // the parameter and the field, so the conversion can start from any of the three.
                holder.registerProblem(assignment.getParent(), 
                                       PhpBundle.message("inspection.message.field.assignment.can.be.converted.to.promoted.field"),
                                       fix);
                holder.registerProblem(parameter, 
                                       PhpBundle.message("inspection.message.field.assignment.can.be.converted.to.promoted.field"),
                                       fix);
                holder.registerProblem(field, 
                                       PhpBundle.message("inspection.message.field.assignment.can.be.converted.to.promoted.field"),
                                       fix);
              }
            }
          }
        }
      }
    };
  }

  /**
   * Keeps only the FieldImpl instances among the class's own fields.
   */
  private static @NotNull @Unmodifiable Collection<Field> getOwnFields(PhpClass clazz) {
    return ContainerUtil.filter(clazz.getOwnFields(), FieldImpl.class::isInstance);
  }

  /**
   * Returns the field that p can replace, or null. Names are compared with equalsFieldNames, and
   * static fields and the renamable fake element are rejected.
   */
  private static Field findMatchingField(Collection<Field> fields, Parameter p) {
    Field field = ContainerUtil.find(fields, f -> PhpLangUtil.equalsFieldNames(p.getName(), f.getName()));
    if (field == null || field.getModifier().isStatic() || field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
      return null;
    }
    PhpType parameterDeclaredType = p.getDeclaredType();
    PsiElement parameterDefaultValue = p.getDefaultValue();
    // A parameter with a null default is nullable, so null is added to its declared type before
    // comparing. For example, int $a = null then matches a field typed ?int.
    if (PhpLangUtil.isNull(parameterDefaultValue)) {
      parameterDeclaredType = PhpType.from(parameterDeclaredType).add(PhpType.NULL);
    }

    // Declared types must be equal. An int parameter does not match an untyped or ?int field
    // unless the null default above applies.
    if (!field.getDeclaredType().equals(parameterDeclaredType)) {
      return null;
    }

    PsiElement fieldDefaultValue = field.getDefaultValue();
    // With a parameter default, the field matches if it has no initializer or an equivalent one.
    // An initializer of 1 on the field against 2 on the parameter is rejected.
    if (parameterDefaultValue != null) {
      if (fieldDefaultValue == null || PhpPsiUtil.areElementsEquivalent(parameterDefaultValue, fieldDefaultValue)) {
        return field; // parameter can be promoted, initializers are equivalent
      }
    }
    else {
      // Without a parameter default, the fix copies the field's initializer onto the parameter.
      // That is accepted only if the field has none, p is the last parameter, or the next
      // parameter is optional or variadic. For ($a, $b) with field $a = 1, it is rejected.
      Parameter nextParameter = PhpPsiUtil.getNextSiblingByCondition(p, Parameter.INSTANCEOF);
      if (fieldDefaultValue == null || nextParameter == null || nextParameter.isOptional() || nextParameter.isVariadic()) {
        return field; // parameter can be promoted, initializer does not affect other parameters
      }
      // initializer may be moved to parameter only if all subsequent parameters affected by initializer has default value
    }

    return null;
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Constructor promotion requires PHP 8.0, which is declared as the minimum language level.
    return PhpLanguageLevel.PHP800;
  }

  private static @Nullable Parameter getAssignedParameter(AssignmentExpression assignment) {
    // Only the first local resolve target of the assigned variable is considered. It is returned
    // only if it is a Parameter, so copying from a plain local variable yields null.
    Variable value = (Variable)assignment.getValue();
    if (value == null) {
      return null;
    }
    return ObjectUtils.tryCast(ContainerUtil.getFirstItem(value.resolveLocal()), Parameter.class);
  }

  /**
   * For a modifier list, this returns the first visibility token that is not a set-operation
   * modifier. For a field, it looks into the modifier list of the enclosing field list. Anything
   * else, or a missing list, gives null.
   */
  public static @Nullable PsiElement getVisibilityModifier(PsiElement element) {
    if (element instanceof PhpModifierList) {
      List<PsiElement> tokens = PhpPsiUtil.getChildrenOfType((PhpModifierList)element, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
      return ContainerUtil.find(tokens, p -> !PhpModifierListImpl.isSetOperationModifier(p));
    }
    if (element instanceof Field) {
      PhpClassFieldsList classField = PhpPsiUtil.getParentOfClass(element, PhpClassFieldsList.class);
      if (classField == null) {
        return null;
      }
      PhpModifierList fieldModifierList = classField.getModifierList();
      if (fieldModifierList == null) {
        return null;
      }
      return getVisibilityModifier(fieldModifierList);
    }
    return null;
  }

  private static class PhpConvertToPromotedFieldQuickFix extends LocalQuickFixOnPsiElement {

    /**
     * The parameter and the assignment are stored as the start and end elements, and invoke
     * receives them back in that order.
     */
    private PhpConvertToPromotedFieldQuickFix(Parameter parameter, AssignmentExpression assignment) {
      super(parameter, assignment);
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.convert.to.promoted.field");
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile psiFile, @NotNull PsiElement parameterElement, @NotNull PsiElement assignmentElement) {
      AssignmentExpression assignment = (AssignmentExpression)assignmentElement;
      Parameter parameter = (Parameter)parameterElement;
      // An already promoted parameter means there is nothing to do, so applying the fix a second
      // time changes nothing.
      if (parameter.isPromotedField()) {
        return;
      }


      Method method = PhpPsiUtil.getParentOfClass(assignment, Method.class);
      if (method == null) {
        return;
      }

      final PhpClass containingClass = method.getContainingClass();
      if (containingClass == null) {
        return;
      }
      
      // The field is looked up again against the current PSI. If none matches, the parameter is
      // still promoted as public and the assignment is removed.
      Field field = findMatchingField(getOwnFields(containingClass), parameter);

      if (field != null) {
        PsiElement fieldDefaultValue = field.getDefaultValue();
        // The field's initializer is copied only when the parameter has no default of its own,
        // keeping any existing parameter default.
        if (fieldDefaultValue != null && parameter.getDefaultValue() == null) {
          insertDefaultValue(parameter, fieldDefaultValue);
        }

        // A null default, possibly just copied from the field, makes the parameter nullable,
        // mirroring the type widening in findMatchingField.
        if (PhpLangUtil.isNull(parameter.getDefaultValue())) {
          parameter.updateType(PhpType.from(parameter.getDeclaredType().add(PhpType.NULL)));
        }
        // Whether the field has a visibility keyword is passed on, so a field declared without one
        // does not gain an explicit visibility after promotion.
        boolean hasVisibilityModifier = PhpFieldCanBePromotedInspection.getVisibilityModifier(field) != null;
        insertVisibilityModifier(parameter, field.getModifier(), field.isReadonly(), hasVisibilityModifier);
        insertPropertyHooks(project, parameter, field);
        addNotPresentAttributes(project, parameter, field);
        // The field is removed only after everything has been copied from it, and the assignment
        // statement is deleted last.
        PhpMoveClassMemberBase.removeFieldWithPhpDoc(field);
      }
      else {
        insertVisibilityModifier(parameter, PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC, false, true);
      }

      assignment.getParent().delete();
    }

    private static boolean hasVisibilityModifier(Field field) {
      return PhpFieldCanBePromotedInspection.getVisibilityModifier(field) != null;
    }

    /**
     * Each field attribute with no equivalent on the parameter is re-created from its text and
     * inserted before the parameter's first child. Equivalent attributes are skipped, so nothing
     * is duplicated.
     */
    public void addNotPresentAttributes(@NotNull Project project, Parameter parameter, Field field) {
      Collection<@NotNull PhpAttribute> parameterAttributes = parameter.getAttributes();
      for (PhpAttribute attribute : field.getAttributes()) {
        if (!ContainerUtil.exists(parameterAttributes, attr -> PhpPsiUtil.areElementsEquivalent(attribute, attr))) {
          parameter.addBefore(PhpPsiElementFactory.createAttributesList(project, attribute.getText()), parameter.getFirstChild());
        }
      }
    }

    private static void insertPropertyHooks(@NotNull Project project, Parameter parameter, Field field) {
      // Hooks are moved only when the project's language level supports property hooks. The
      // field's hooks container is appended after the parameter's last child.
      if (!PhpLanguageFeature.PROPERTY_HOOKS.isSupported(project)) {
        return;
      }

      final PsiElement hooksContainer = FieldImpl.getPropertyHooksContainer(field);
      if (hooksContainer == null) {
        return;
      }
      final PsiElement lastChild = parameter.getLastChild();
      parameter.addAfter(hooksContainer, lastChild);
    }

    private static void insertVisibilityModifier(Parameter parameter,
                                                 PhpModifier modifier,
                                                 boolean isReadonly,
                                                 boolean hasVisibilityModifier) {
      // Modifiers go before the type declaration when there is one, otherwise before the name, so
      // int $x becomes, for example, private int $x.
      PsiElement insertBefore = parameter.getNameIdentifier();
      assert insertBefore != null;
      PsiElement typeDeclaration = PhpPsiUtil.getPrevSiblingByCondition(insertBefore, PhpTypeDeclaration.class::isInstance);
      if (typeDeclaration != null) {
        insertBefore = typeDeclaration;
      }
      PhpModifierList modifierList = PhpPsiElementFactory.createModifierList(parameter.getProject(), modifier);
      if (isReadonly) {
        final PsiElement readonly = PhpPsiElementFactory.createFromText(parameter.getProject(), PhpTokenTypes.IDENTIFIER, "readonly");
        modifierList.add(readonly);
      }

      // When the field had no visibility keyword, the generated one is deleted, leaving only
      // readonly, if set, in the inserted list.
      if (!hasVisibilityModifier) {
        final PsiElement visibilityModifier = PhpFieldCanBePromotedInspection.getVisibilityModifier(modifierList);
        if (visibilityModifier != null) {
          visibilityModifier.delete();
        }
      }

      parameter.addBefore(modifierList, insertBefore);
    }

    private static void insertDefaultValue(Parameter parameter, PsiElement value) {
      // An assignment-operator token is appended to the end of the parameter, and the field's
      // initializer is placed after it, giving $x = value.
      PsiElement eq = parameter.add(PhpPsiElementFactory.createFromText(parameter.getProject(), PhpTokenTypes.opASGN, "$a = 2;"));
      parameter.addAfter(value, eq);
    }
  }

  private class PhpConvertToPromotedFieldAndRemoveDocCommentQuickFix extends PhpConvertToPromotedFieldQuickFix {
    private PhpConvertToPromotedFieldAndRemoveDocCommentQuickFix(Parameter parameter, AssignmentExpression assignment) {
      super(parameter, assignment);
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      // Only the displayed name differs from the base fix. The PhpDoc is removed by the shared
      // removeFieldWithPhpDoc in either case.
      return PhpBundle.message("intention.family.name.convert.to.promoted.field.remove.doc.comment");
    }
  }

}
