/*
 * Reports assignments to a property whose value type fits none of the property's resolved
 * declarations. For each resolved field, the assigned value must convert to the field's declared
 * type, or to the type of its `set` hook parameter when that type covers the declared type. Any
 * field that accepts the value ends the check with no report. Field types that reject it are
 * collected in a set, and the count of distinct types chooses between a single-type message
 * (possibly with a set-hook fix) and a multi-resolve message.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeSetHookParameterTypeToMatchFieldTypeQuickFix;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFieldAssignmentTypeMismatchInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        Project project = assignmentExpression.getProject();
        // Only assignments whose left side is a field access and whose right side is a typed
        // element are inspected; anything else returns early.
        FieldReference fieldReference = (FieldReference)ObjectUtils.tryCast(assignmentExpression.getVariable(), FieldReference.class);
        PhpTypedElement assignedValue = (PhpTypedElement)ObjectUtils.tryCast(assignmentExpression.getValue(),
                                                                             PhpTypedElement.class);

        if (fieldReference == null || assignedValue == null) {
          return;
        }

        PhpType assignedValueType = assignedValue.getGlobalType();
        Set<PhpType> incompatibleTypes = new SmartHashSet<>();
        for (Field field : fieldReference.multiResolveStrict(Field.class)) {
          // PHPDoc `@property` declarations, synthetic renamable fields and class constants take
          // no part in the check.
          if (field == null || field instanceof PhpDocProperty || field instanceof PhpClassImpl.MyRenamableFakePsiElement ||
              field.isConstant()) {
            continue;
          }
          PhpType fieldType = field.getDeclaredType();
          // One compatible field is enough: the method returns at once without reporting, even if
          // other resolved fields reject the value.
          if (fieldType.isConvertibleFromGlobal(project, assignedValueType)) {
            return;
          }

          final PhpType setHookType = getSetHookType(field);
          // make sure the set hook type is the supertype of the field declared type
          // then mixed type assignment should be considered as allowed
          if (setHookType.containsAll(fieldType) && setHookType.isConvertibleFromGlobal(project, assignedValueType)) {
            return;
          }

          // Types are deduplicated, so two resolved fields both typed `int` count as one
          // incompatible type and produce the single-type message.
          incompatibleTypes.add(fieldType);
        }
        if (incompatibleTypes.size() == 1) {
          LocalQuickFix[] fixes = LocalQuickFix.EMPTY_ARRAY;
          PhpType type = ContainerUtil.getOnlyItem(incompatibleTypes);
          // A fix changing the set hook parameter type is offered only when property hooks are
          // supported, the assigned type is exactly `object`, and `object` can be converted from
          // the field type.
          if (PhpLanguageFeature.PROPERTY_HOOKS.isSupported(project) &&
              PhpType.OBJECT.equals(assignedValueType) &&
              assignedValueType.isConvertibleFrom(project, type)) {
            fixes = new LocalQuickFix[]{new PhpChangeSetHookParameterTypeToMatchFieldTypeQuickFix(type)};
          }
          holder.registerProblem(assignmentExpression,
                                 PhpBundle.message("inspection.field.assignment.type.mismatch", type, assignedValueType),
                                 fixes);
        }
        else if (incompatibleTypes.size() > 1) {
          // If no field was compared (nothing resolved or all skipped), the set is empty and
          // nothing is reported.
          holder.registerProblem(assignmentExpression,
                                 PhpBundle.message("inspection.field.assignment.type.mismatch.multi.resolve", assignedValueType));
        }
      }
    };
  }

  /**
   * Takes the first `set` hook in the field's hook list and returns its first parameter's declared
   * type. It returns `PhpType.EMPTY` when there is no such hook or parameter.
   */
  private static PhpType getSetHookType(@NotNull Field field) {
    final PhpPropertyHook setHook = ContainerUtil.find(field.getPropertyHooksList(), hook -> {
      return hook.getHookType() == PhpPropertyHook.PhpPropertyHookType.SET;
    });

    if (setHook == null) return PhpType.EMPTY;

    final Parameter param = setHook.getParameter(0);

    if (param != null) {
      return param.getDeclaredType();
    }

    return PhpType.EMPTY;
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // PHP 7.4 is the lowest language level this inspection declares support for.
    return PhpLanguageLevel.PHP740;
  }
}
