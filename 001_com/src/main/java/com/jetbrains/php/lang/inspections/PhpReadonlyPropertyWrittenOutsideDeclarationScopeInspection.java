/*
 * Reports writes to readonly properties made from places where PHP does not allow them. Each field
 * reference is checked only if it can change the property. That means a plain write, the right
 * side of a by-reference assignment, an unset, or a value returned from a function that returns by
 * reference. The reference must resolve to at least one field, and every resolved field must be
 * readonly. The by-reference return case always gets a warning without fixes. Any other write is
 * reported only when every resolved field forbids writing from this spot under the PRIVATE write
 * scope.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.attributes.PhpImmutablePropertyIsWrittenInspection;
import com.jetbrains.php.lang.inspections.codeSmell.PhpParameterByRefIsNotUsedAsReferenceInspection;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReadonlyPropertyWrittenOutsideDeclarationScopeInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        PsiElement parent = fieldReference.getParent();
        boolean returnedFromReturnByRefFunction = PhpParameterByRefIsNotUsedAsReferenceInspection.isReturnedFromReturnByRefFunction(fieldReference);
        // `$a = &$obj->prop` and `unset($obj->prop)` are not plain writes, but both can change the
        // property, so they are checked too.
        if (!(fieldReference.isWriteAccess()) &&
            !(parent instanceof AssignmentExpression && PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)parent)) &&
            !(parent instanceof PhpUnset) &&
            !returnedFromReturnByRefFunction) {
          return;
        }

        Collection<Field> fields = fieldReference.multiResolveStrict(Field.class);
        // An unresolved reference, or one that could also be a non-readonly field, is never
        // reported, because the write might be legal.
        if (fields.isEmpty()) return;
        if (ContainerUtil.exists(fields, f -> !f.isReadonly())) return;

        // Returning a readonly property by reference is reported whatever the scope, and this
        // branch is taken before the scope check.
        if (returnedFromReturnByRefFunction) {
          holder.registerProblem(
          fieldReference,
          PhpBundle.message("inspection.message.write.access.to.readonly.property.outside.declaration.scope.ret.by.ref"),
          ProblemHighlightType.WARNING,
          LocalQuickFix.EMPTY_ARRAY);
        } else if (ContainerUtil.all(fields, field -> PhpImmutablePropertyIsWrittenInspection.writeAccessIsNotAllowed(fieldReference, PhpImmutablePropertyIsWrittenInspection.PropertyWriteScope.PRIVATE, field))) {
          // With several candidates, all of them must reject the write, so one field that allows
          // it suppresses the report.
          holder.registerProblem(fieldReference, PhpBundle.message("inspection.message.write.access.to.readonly.property.outside.declaration.scope"));
        }
      }
    };
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP810;
  }
}
