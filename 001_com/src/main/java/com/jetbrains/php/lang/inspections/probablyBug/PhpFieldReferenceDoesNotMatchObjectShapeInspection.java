/*
 * Reports a property access whose name is not a key of the object shapes that apply to the
 * accessed expression. The visitor starts at the field reference and walks up to the expression
 * that supplies the shapes, collecting the accesses in between in a deque. It then asks the
 * completion provider for the shape entries at that point and compares the field name against the
 * keys of the sealed entries.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.PhpObjectShapeCompletionProvider;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpShapeEntriesIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpFieldReferenceDoesNotMatchObjectShapeInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        String name = fieldReference.getName();
        if (name == null) return;

        ArrayDeque<PhpExpectedFunctionArgument> parentAccesses = new ArrayDeque<>();
        PsiElement parent = PhpObjectShapeCompletionProvider.findParent(fieldReference, parentAccesses);
        // There is nothing to check when no shape source is found above the reference, or when the
        // lookup stops at the reference itself.
        if (parent == null || parent == fieldReference) return;

        Collection<PhpShapeEntriesIndex.PhpShapeEntry> objectShapes = PhpObjectShapeCompletionProvider.getObjectShapes(parent, parentAccesses);
        if (objectShapes.isEmpty()) return;

        // Unsealed shapes are skipped, so if every shape is unsealed the list is empty and nothing
        // is reported. Keys are unquoted, so a key written 'id' matches a field named id.
        List<String> allowedNames = StreamEx.of(objectShapes)
          .filter(e -> !e.isUnsealedShape())
          .map(s -> StringUtil.unquoteString(s.getKey().getValue()))
          .distinct()
          .toList();
        if (allowedNames.isEmpty() || allowedNames.contains(name)) return;

        holder.registerProblem(fieldReference, PhpBundle.message("inspection.message.should.be.one", StringUtil.join(allowedNames, ", ")));
      }
    };
  }
}
