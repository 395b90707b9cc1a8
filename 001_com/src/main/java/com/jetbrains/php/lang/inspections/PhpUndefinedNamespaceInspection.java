/*
 * Flags unresolvable namespace parts of PHP names. Namespace declarations are skipped. Names
 * inside use imports are accepted when the index lists child namespaces under them. A name is also
 * accepted when the class or function reference containing it resolves, or when that class
 * reference is defined according to data flow. Otherwise the last reference of the namespace part
 * is reported if neither multiResolve nor resolve finds a target.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class PhpUndefinedNamespaceInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpNamespaceReference(PhpNamespaceReference reference) {
        PsiElement parent = reference.getParent();

        if (parent instanceof PhpNamespace) return;
        if (parent.getParent() instanceof PhpUse || PhpPsiUtil.isOfType(parent, PhpElementTypes.USE_BRACES)) {
          // occasionally valid namespace import can not be resolved, check with stubs
          String name = reference.getFullName();
          // The index lookup expects a leading backslash, so for example Foo\Bar is looked up as
          // \Foo\Bar.
          if (!name.startsWith("\\")) name = "\\" + name;
          Collection<String> childNamespaces = PhpIndex.getInstance(reference.getProject()).getChildNamespacesByParentName(name);
          // Any child namespace at all is enough to accept the import.
          if (!childNamespaces.isEmpty()) return;
        }

        // search for function or class
        if (parent instanceof PhpReference) {
          PhpReference phpReference = (PhpReference)parent;
          // If the enclosing class or function reference resolves, its namespace part is taken as
          // valid.
          if (phpReference.multiResolve(false).length > 0) return;
          // for case when namespace can be evaluated
          if (phpReference instanceof ClassReference && PhpUndefinedClassInspection.classReferenceIsDfaDefined((ClassReference)phpReference)) return;
        }

        // otherwise check last reference
        PsiReference[] references = reference.getReferences();
        // With no references the last one is null and nothing is reported.
        PsiReference lastRef = references.length > 0 ? references[references.length - 1] : null;
        if (lastRef != null &&
            lastRef instanceof PsiPolyVariantReference &&
            ((PsiPolyVariantReference)lastRef).multiResolve(false).length == 0 &&
            lastRef.resolve() == null) {
          // Only the last namespace reference is highlighted, and GENERIC_ERROR_OR_WARNING leaves
          // the severity to the inspection's settings.
          holder.registerProblem(lastRef, PhpBundle.message("inspection.php.undefined.namespace.description"),
                                 ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
        }
      }
    };
  }
}
