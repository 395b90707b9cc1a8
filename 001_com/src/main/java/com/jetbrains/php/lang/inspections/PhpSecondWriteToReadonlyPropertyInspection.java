/*
 * Inspection that flags a write to a readonly property in an instance method when control flow
 * shows that an earlier write to the same property always happens first. It first searches
 * backward inside the same method. If that finds nothing, it searches backward from the exit of
 * the class's own constructor, since a write there precedes later writes in other methods.
 * Unserialization methods, `__clone` from PHP 8.3 on, and the constructor itself are exempt from
 * that second check. The inspection is active from PHP 8.1.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.findUsages.PhpSerializationMethodsReferenceSearcher;
import com.jetbrains.php.lang.inspections.controlFlow.PhpPrivateFieldCanBeLocalVariableInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSecondWriteToReadonlyPropertyInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        // Only writes inside non-static methods are checked, and passing the reference as a
        // by-reference argument does not count as a write here.
        Method method = ObjectUtils.tryCast(PhpPsiUtil.getScopeHolder(fieldReference), Method.class);
        if (method == null || method.isStatic() || !((FieldReferenceImpl)fieldReference).isWriteAccess(false) ||
            PhpCodeInsightUtil.isPassByRefParameter(fieldReference, false)) {
          return;
        }

        // Without a control-flow instruction for this access, no earlier write can be searched
        // for.
        PhpAccessFieldByVariableInstruction access =
          PhpControlFlowUtil.getAccessInstruction(fieldReference, PhpAccessFieldByVariableInstruction.class);
        if (access == null) {
          return;
        }
        Collection<Field> fields = fieldReference.multiResolveStrict(Field.class);
        // Every resolved field must be readonly; if nothing resolves, or any candidate is not
        // readonly, the write is not reported.
        if (fields.isEmpty() || ContainerUtil.exists(fields, field -> !field.isReadonly())) {
          return;
        }

        // Walks the control flow backward from this access, looking for a write to the same
        // reference that occurs on every path leading to it.
        Ref<PhpAccessFieldByVariableInstruction> prevAccess =
          PhpPrivateFieldCanBeLocalVariableInspection.findPreviousAlwaysAccessibleWriteInstruction(access, access::isSameFieldReference);
        if (!prevAccess.isNull()) {
          holder.registerProblem(getNodeToHighlight(access), PhpBundle.message("inspection.message.second.write.to.readonly.property"));
          return;
        }

        // `__unserialize` and `Serializable::unserialize` are exempt from the comparison with
        // constructor writes.
        if (isUnserializationMethod(method)) return;
        // From PHP 8.3, readonly properties may be reinitialized inside `__clone`.
        if (PhpLanguageLevel.current(method.getProject()).isAtLeast(PhpLanguageLevel.PHP830) && "__clone".equalsIgnoreCase(method.getName())) return;

        PhpClass clazz = method.getContainingClass();
        if (clazz == null) return;
        Method constructor = clazz.getOwnConstructor();
        // Writes inside the constructor were already handled by the in-method search, and with no
        // own constructor there is nothing to compare against.
        if (method == constructor || constructor == null) return;
        // Starting from the constructor's exit point finds a write that happens on every path
        // through the constructor.
        Ref<PhpAccessFieldByVariableInstruction> prevAccessInConstructor =
          PhpPrivateFieldCanBeLocalVariableInspection.findPreviousAlwaysAccessibleWriteInstruction(
            constructor.getControlFlow().getExitPoint(), accessInConstructor -> isSameFieldReference(accessInConstructor, access, fields));
        if (!prevAccessInConstructor.isNull()) {
          holder
            .registerProblem(getNodeToHighlight(access), PhpBundle.message("inspection.message.second.write.to.readonly.property"));
        }
      }
    };
  }

  /**
   * The {@code __unserialize} magic method or {@code unserialize} from the PHP {@code Serializable} interface
   */
  private static boolean isUnserializationMethod(@NotNull Method method) {
    String name = method.getName();
    return name.equalsIgnoreCase("__unserialize") ||
           (name.equalsIgnoreCase("unserialize") && PhpSerializationMethodsReferenceSearcher.methodFromSerializableInterface(method));
  }

  /**
   * A match occurs when the references are the same, or else when both resolve to the same set of
   * fields. For example, the fields {A::$x} match a previous access that resolves to {A::$x}, but
   * not one that resolves to {A::$x, B::$x}, because the sizes differ.
   */
  private static boolean isSameFieldReference(@NotNull PhpAccessFieldByVariableInstruction prevAccess,
                                              @NotNull PhpAccessFieldByVariableInstruction currentAccess,
                                              Collection<Field> fields) {
    if (currentAccess.isSameFieldReference(prevAccess)) return true;
    final Collection<Field> elements = prevAccess.resolveFields();
    return fields.size() == elements.size() && fields.containsAll(elements);
  }

  /**
   * Highlights the whole assignment when the reference is its direct child, and otherwise only the
   * reference.
   */
  private static @NotNull PsiElement getNodeToHighlight(PhpAccessFieldByVariableInstruction access) {
    PsiElement parent = access.getAnchor().getParent();
    return parent instanceof AssignmentExpression ? parent : access.getAnchor();
  }

  /**
   * Readonly properties exist only from PHP 8.1.
   */
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP810;
  }
}
