/*
 * Reports PHP references to methods, functions, classes, class constants, fields and constants
 * whose resolved targets are all internal entities used from outside their own code. Each visitor
 * callback passes its reference and a message for that kind to check. check resolves the reference
 * strictly and reports it in the deprecated style only when every target passes
 * isInternalEntityUsed. That test excludes same-file use, same-source-root use and test code using
 * non-library entities, and then requires an "@internal" doc tag.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class PhpInternalEntityUsedInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        check(reference, PhpBundle.message("inspection.message.method.ref.marked.as.internal"), holder);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        check(reference, PhpBundle.message("inspection.message.function.ref.marked.as.internal"), holder);
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        check(reference, PhpBundle.message("inspection.message.class.ref.marked.as.internal"), holder);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        check(reference, PhpBundle.message("inspection.message.constant.ref.marked.as.internal"), holder);
      }

      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        check(reference, PhpBundle.message("inspection.message.field.ref.marked.as.internal"), holder);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        // Plain constants reuse the class-constant message text.
        check(reference, PhpBundle.message("inspection.message.constant.ref.marked.as.internal"), holder);
      }
    };
  }

  private static void check(PhpReference reference, @InspectionMessage String desc, ProblemsHolder holder) {
    Collection<PhpNamedElement> elements = reference.multiResolveStrict(PhpNamedElement.class);
    // Unresolved references give an empty collection and are never reported. Example: a call
    // resolving to two methods, only one of them tagged @internal, is not reported because not
    // every target qualifies.
    if (!elements.isEmpty() && ContainerUtil.and(elements, element -> isInternalEntityUsed(reference, element))) {
      holder.registerProblem(reference, desc, ProblemHighlightType.LIKE_DEPRECATED);
    }
  }

  private static boolean isInternalEntityUsed(PhpReference reference, PhpNamedElement entity) {
    // Both this flag and the "@internal" doc tag checked at the end must hold for the entity to
    // count.
    if (!entity.isInternal()) return false;
    PsiFile referenceFile = reference.getContainingFile();
    PsiFile resolvedElementFile = entity.getContainingFile();
    // Use inside the entity's own file is always allowed.
    if (resolvedElementFile.equals(referenceFile)) return false;

    ProjectFileIndex index = ProjectRootManager.getInstance(entity.getProject()).getFileIndex();
    VirtualFile referenceVirtualFile = referenceFile.getVirtualFile();
    VirtualFile resolvedVirtualFile = resolvedElementFile.getVirtualFile();
    // Objects.equals also treats two null source roots as equal, so files that both lie outside
    // any source root are skipped as well.
    if (Objects.equals(index.getSourceRootForFile(referenceVirtualFile), index.getSourceRootForFile(resolvedVirtualFile))) return false;

    // Test sources may use internal entities of non-library code, but internal library entities
    // are still reported from tests.
    if (index.isInTestSourceContent(referenceVirtualFile) && !index.isInLibrary(resolvedVirtualFile)) return false;

    PhpDocComment docComment = entity.getDocComment();
    // An entity without a doc comment never counts, even if isInternal returned true.
    return docComment != null && PhpDocUtil.hasDocTagWithName(docComment, "@internal");
  }
}
