/*
 * Reports writes to PHP properties marked with the JetBrains Immutable attribute, either on the
 * property itself or on its class, when the write happens outside the scope the attribute allows.
 * For each written field reference, the visitor resolves the target fields and reads each
 * attribute's scope argument (constructor scope if absent). It then classifies the writing
 * location as CONSTRUCTOR, PRIVATE, PROTECTED or none, and compares the two by enum order. A
 * problem is registered only when every resolved field forbids the write.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionClassConstantArgument;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpImmutablePropertyIsWrittenInspection extends PhpInspection {
  private static final String IMMUTABLE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\Immutable";
  /**
   * Stands in for the attribute's first argument when it has none, so an Immutable attribute
   * without arguments means constructor-only writes.
   */
  private static final
  PhpExpectedFunctionClassConstantArgument
    DEFAULT_WRITE_SCOPE = new PhpExpectedFunctionClassConstantArgument(IMMUTABLE_ATTRIBUTE_FQN, PropertyWriteScope.CONSTRUCTOR.getName(),
                                                                       0,
                                                                       0,
                                                                       null,
                                                                       false, true);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        // Reads are ignored; only assignments and other write accesses are checked.
        if (((FieldReferenceImpl)fieldReference).isWriteAccess(false)) {
          // A reference may resolve to several fields, for example through ambiguous types; only
          // resolved elements that are fields are kept.
          List<Field> fields = StreamEx.of(fieldReference.multiResolve(false)).map(ResolveResult::getElement)
            .select(PhpAttributesOwner.class).select(Field.class)
            .toList();
          if (fields.isEmpty()) return;

          // A field without its own attribute falls back to its class's attribute, and the mapping
          // yields null when neither has one.
          List<@NotNull PhpAttribute> attributes =
            ContainerUtil.map(fields, field -> getImmutableAttribute((PhpAttributesOwner)field));
          // If any candidate field is not immutable, the write might target that mutable field, so
          // nothing is reported.
          if (attributes.contains(null)) return;

          PropertyWriteScope declaredWriteScope = getDeclaredWriteScope(attributes);
          // Requiring all fields to forbid the write avoids a false report when at least one
          // candidate permits it.
          if (declaredWriteScope != null &&
              fields.stream().allMatch(field -> writeAccessIsNotAllowed(fieldReference, declaredWriteScope, field))) {
            holder.registerProblem(fieldReference, PhpBundle.message(
              "inspection.message.immutable.property.write.scope.does.not.allow.write.access.here", declaredWriteScope.getName()));
          }
        }
      }
    };
  }

  private static @Nullable PropertyWriteScope getDeclaredWriteScope(List<@NotNull PhpAttribute> attributes) {
    // Enum order runs CONSTRUCTOR < PRIVATE < PROTECTED, so reverse sorting picks the widest
    // declared scope. For example, attributes with CONSTRUCTOR and PRIVATE yield PRIVATE.
    // Arguments that are not class constants or match no scope are dropped, giving null when none
    // remain.
    return StreamEx.of(attributes)
      .map(attribute -> ContainerUtil.getFirstItem(attribute.getArgumentsValues(), DEFAULT_WRITE_SCOPE))
      .select(PhpExpectedFunctionClassConstantArgument.class)
      .map(constant -> getWriteScope(constant.getConstantName()))
      .nonNull()
      .reverseSorted()
      .findFirst()
      .orElse(null);
  }

  /**
   * Returns false for fields without a containing class. A write is forbidden when its location
   * has no scope, or when that scope is wider than the declared one. For example, declared
   * CONSTRUCTOR with location PRIVATE compares below zero and is forbidden, while declared PRIVATE
   * with location CONSTRUCTOR is allowed.
   */
  public static boolean writeAccessIsNotAllowed(FieldReference fieldReference, PropertyWriteScope writeScope, Field field) {
    PhpClass containingClass = field.getContainingClass();
    if (containingClass == null) {
      return false;
    }
    PropertyWriteScope placeWriteScope = getWriteScope(fieldReference, containingClass);
    return placeWriteScope == null || writeScope.compareTo(placeWriteScope) < 0;
  }

  /**
   * Declaration order matters: compareTo and the reverse sort treat later constants as wider
   * scopes. Each name is matched against the constant named in the attribute argument.
   */
  public enum PropertyWriteScope {
    CONSTRUCTOR("CONSTRUCTOR_WRITE_SCOPE"),
    PRIVATE("PRIVATE_WRITE_SCOPE"),
    PROTECTED("PROTECTED_WRITE_SCOPE");

    private final String myName;

    PropertyWriteScope(String name) {
      myName = name;
    }

    String getName() {
      return myName;
    }
  }


  /**
   * Classifies where a write happens relative to the field's class. Null means no private or
   * protected access is in effect there.
   */
  private static @Nullable PropertyWriteScope getWriteScope(@NotNull FieldReference place, @NotNull PhpClass fieldClass) {
    Method fieldClassConstructor = fieldClass.getOwnConstructor();
    Method method = PhpPsiUtil.getParentOfClass(place, false, Method.class);
    if (method != null) {
      // Since && binds tighter than ||, this holds inside the class's own constructor, or inside
      // any constructor when the field belongs to a trait.
      if (fieldClassConstructor != null && PhpLangUtil.equalsMethodNames(method.getFQN(), fieldClassConstructor.getFQN()) ||
          fieldClass.isTrait() && method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
        return PropertyWriteScope.CONSTRUCTOR;
      }
    }
    // Otherwise the narrowest access the surrounding class context has to the field class decides
    // between PRIVATE and PROTECTED.
    Collection<PhpClass> current = PhpAnnotatorVisitor.resolveCurrentScope(place, null);
    PhpModifier.Access accessibleInContextAccess = PhpAnnotatorVisitor.getStrictestAccessibleInContextReferenceAccess(place, fieldClass, current);
    if (accessibleInContextAccess == PhpModifier.Access.PRIVATE) {
      return PropertyWriteScope.PRIVATE;
    }
    if (accessibleInContextAccess == PhpModifier.Access.PROTECTED) {
      return PropertyWriteScope.PROTECTED;
    }
    return null;
  }

  private static @Nullable PhpAttribute getImmutableAttribute(PhpAttributesOwner field) {
    PhpAttribute attribute = ContainerUtil.getFirstItem(field.getAttributes(IMMUTABLE_ATTRIBUTE_FQN));
    if (attribute != null) {
      return attribute;
    }
    // The cast holds because the only caller passes Field instances.
    PhpClass containingClass = ((Field)field).getContainingClass();
    return containingClass != null ? ContainerUtil.getFirstItem(containingClass.getAttributes(IMMUTABLE_ATTRIBUTE_FQN)) : null;
  }

  /**
   * Constant names are compared with PHP constant-name rules. Null or unmatched names give null.
   */
  private static @Nullable PropertyWriteScope getWriteScope(@Nullable String constantName) {
    return ContainerUtil.find(PropertyWriteScope.values(), scope -> PhpLangUtil.equalsConstantNames(constantName, scope.getName()));
  }
}
