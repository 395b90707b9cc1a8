/*
 * Reports PHP class properties that have no declared type and, where it can, offers a quick fix
 * that adds a type inferred for the property or taken from its single getter. The visitor skips
 * constants, doc-comment properties, already-typed fields and fields that redeclare a superclass
 * field. It then derives a candidate through getSuitableTypeForFieldTypeDeclaration, which relies
 * on composeFieldType and composeType to reject or rewrite types a declaration cannot hold. When
 * nothing usable is inferred, the problem is registered with no fixes. When a type is inferred but
 * cannot be written or applied, nothing is reported.
 */
package com.jetbrains.php.lang.inspections.type;

import com.google.common.base.Predicates;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpAddInferredTypeAsPropertyTypeQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMissingFieldTypeInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        if (field.isConstant()) {
          return;
        }

        if (field instanceof PhpDocProperty) {
          return;
        }

        if (field.getTypeDeclaration() != null) {
          return;
        }

        if (overridesFieldOfParentClass(field)) {
          return;
        }

        PsiElement nameIdentifier = field.getNameIdentifier();
        if (nameIdentifier == null) return;

        Project project = field.getProject();

        PhpType fieldType = field.getGlobalType();
        // A type that is empty or only null counts as unknown, so the unique getter's return type
        // is tried instead; an empty or void getter type leaves the problem reported without a
        // quick fix.
        if (fieldType.filterNull().isEmpty()) {
          PhpType typeFromGetter = getTypeFromGetter(field);
          if (typeFromGetter.isEmpty() || typeFromGetter.equals(PhpType.VOID)) {
            holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.missing.field.type"), LocalQuickFix.EMPTY_ARRAY);
            return;
          }
          fieldType = typeFromGetter;
        }

        // An empty result here means the inferred type cannot be declared at the project's
        // language level, so the field is silently skipped.
        PhpType inferredType = getSuitableTypeForFieldTypeDeclaration(project, field, fieldType);
        if (!inferredType.isEmpty()) {
          String typeStr = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, inferredType, field);
          // With no printable declaration string there is nothing to insert, so no problem is
          // reported either.
          if (typeStr == null) {
            return;
          }

          // The problem is registered only together with an applicable fix; otherwise the field
          // stays unreported.
          if (PhpAddInferredTypeAsPropertyTypeQuickFix.canApplyFix(field)) {
            holder.registerProblem(nameIdentifier, PhpBundle.message("inspection.missing.field.type"),
                                   new PhpAddInferredTypeAsPropertyTypeQuickFix(inferredType, typeStr, isOnTheFly));
          }
        }
      }
    };
  }

  /**
   * Yields the getter's global type only when PhpAccessorsGenerator finds exactly one getter; zero
   * or several getters, or a field outside a class, give EMPTY.
   */
  private static @NotNull PhpType getTypeFromGetter(@NotNull Field field) {
    // Add type if we have the unique getter
    final PhpClass clazz = field.getContainingClass();
    if (clazz == null) {
      return PhpType.EMPTY;
    }
    Method[] getters = new PhpAccessorsGenerator(clazz, field).findGetters();
    if (getters.length != 1) return PhpType.EMPTY;
    return getters[0].getGlobalType();
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Typed properties exist only from PHP 7.4, so the inspection does not apply below that level.
    return PhpLanguageLevel.PHP740;
  }

  /**
   * Combines the inferred type with the default value's type, then checks the language level and
   * the default's compatibility. Example: inferred \Foo with default null becomes \Foo|null; with
   * one non-null member this passes even without union types.
   */
  private static @NotNull PhpType getSuitableTypeForFieldTypeDeclaration(@NotNull Project project,
                                                                         @NotNull Field field,
                                                                         @NotNull PhpType fieldType) {
    PhpTypedElement defaultValue = ObjectUtils.tryCast(field.getDefaultValue(), PhpTypedElement.class);
    PhpType defaultValueType = defaultValue != null ? defaultValue.getGlobalType() : PhpType.EMPTY;

    PhpType composedType = composeFieldType(project, fieldType, defaultValueType);
    // More than one non-null member needs union types, while a single type plus null can still be
    // declared as nullable.
    if (composedType.filterNull().size() != 1 && !PhpLanguageFeature.UNION_TYPES.isSupported(project)) {
      return PhpType.EMPTY;
    }

    if (composedType.hasIntersectionType() && !PhpLanguageFeature.INTERSECTION_TYPES.isSupported(project)) {
      return PhpType.EMPTY;
    }

    return PhpAnnotatorVisitor.isPropertyDefaultValueTypeCompatible(field, composedType, defaultValue) ? composedType
                                                                                                       : PhpType.EMPTY;
  }

  public static @NotNull PhpType composeFieldType(@NotNull Project project,
                                                 @NotNull PhpType inferredType,
                                                 @NotNull PhpType defaultValueType) {
    PhpType result = composeType(project, inferredType, NOT_APPLICABLE_TYPE_IN_FIELD_DECLARATION);
    // mixed already admits null, and an empty result means rejection, so null is added in neither
    // case.
    if (defaultValueType.isNullable() && !result.isEmpty() && !PhpType.MIXED.equals(result)) {
      result.add(PhpType.NULL);
    }

    return result;
  }

  public static @NotNull PhpType composeType(@NotNull Project project,
                                             @NotNull PhpType inferredType,
                                             java.util.function.Predicate<String> notSuitableTypesPredicate) {

    PhpType filteredType = inferredType.filterOut(notSuitableTypesPredicate);
    // A type with any unsuitable member is rejected whole rather than narrowed, since dropping,
    // say, callable would declare less than was inferred.
    if (filteredType.size() != inferredType.size()) return PhpType.EMPTY;

    // Any mixed member makes the whole type mixed, which is usable only where MIXED_TYPE_HINT is
    // supported.
    if (PhpType.intersects(PhpType.MIXED, filteredType)) {
      if (PhpLanguageFeature.MIXED_TYPE_HINT.isSupported(project)) {
        return PhpType.MIXED;
      }
      else {
        return PhpType.EMPTY;
      }
    }

    PhpType result = new PhpType();

    // false becomes bool without union types, or when it is the only non-null member and
    // STANDALONE_NULL_FALSE is unsupported.
    boolean convertFalseToBool = !PhpLanguageFeature.UNION_TYPES.isSupported(project)
                                 ||filteredType.filterNull().equals(PhpType.FALSE) && !PhpLanguageFeature.STANDALONE_NULL_FALSE.isSupported(
      project);
    // true becomes bool below PHP 8.2, and also when it stands alone: true|null gives bool|null
    // even on 8.2, while \Foo|true keeps true there.
    boolean convertTrueToBool =
      !PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP820) || filteredType.filterNull().equals(PhpType.TRUE);

    for (String typeFqn : filteredType.getTypes()) {
      if (typeFqn.equalsIgnoreCase("\\false") && convertFalseToBool || typeFqn.equalsIgnoreCase("\\true") && convertTrueToBool) {
        result.add(PhpType.BOOLEAN);
      }
      else if (PhpType.isPluralType(typeFqn)) {
        result.add(PhpType.ARRAY);
      }
      else {
        result.add(typeFqn);
      }
    }

    // When the result has members in both ITERABLE and ARRAY_TRAVERSABLE_TYPE, only the
    // ARRAY_TRAVERSABLE_TYPE members are kept.
    if (PhpType.intersects(result, PhpType.ITERABLE) && PhpType.intersects(result, PhpType.ARRAY_TRAVERSABLE_TYPE)) {
      return result.filter(PhpType.ARRAY_TRAVERSABLE_TYPE);
    }

    return result;
  }

  /**
   * Matches type names that may not appear in a property declaration: anonymous classes, special
   * class names, callable, resource, void and never.
   */
  public static final java.util.function.Predicate<String> NOT_APPLICABLE_TYPE_IN_FIELD_DECLARATION =
    Predicates.or(typeName -> PhpType.isAnonymousClass(typeName), PhpLangUtil::isClassNameSpecial, typeName -> PhpType.isCallableType(typeName),
       typeName -> "\\resource".equalsIgnoreCase(typeName), typeName -> "\\void".equalsIgnoreCase(typeName),
       typeName -> "\\never".equalsIgnoreCase(typeName));

  public static boolean overridesFieldOfParentClass(Field field) {
    // A Ref holds the flag because the lambda cannot assign a local variable.
    Ref<Boolean> superFieldFound = new Ref<>(false);
    PhpClassHierarchyUtils.processSuperFields(field, (member, subClass, baseClass) -> {
      superFieldFound.set(true);
      // Returning false after the first match is the processor's stop signal, since one super
      // field is enough.
      return false;
    });
    return superFieldFound.get();
  }
}
