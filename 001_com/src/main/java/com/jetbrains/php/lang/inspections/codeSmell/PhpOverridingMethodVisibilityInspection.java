/*
 * Flags public methods of a class whose names match a protected method declared in one of its
 * superclasses. For each class that is neither a trait nor an interface and has public methods of
 * its own, the visitor gathers the protected method names of its supers into a case-insensitive
 * set. It then registers a problem, with a quick fix, on the name identifier of each matching
 * public method. Traits and interfaces are skipped both as the visited class and among the supers.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpOverridingMethodVisibilityQuickFix;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpOverridingMethodVisibilityInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        if (clazz.isTrait() || clazz.isInterface()) {
          return;
        }

        // Returns early when there are no public methods of its own, so the hierarchy is walked
        // only when a match is possible.
        Collection<Method> publicMethods = ContainerUtil.filter(clazz.getOwnMethods(), method -> method.getAccess().isPublic());
        if (publicMethods.isEmpty()) {
          return;
        }

        Collection<String> superClassProtectedMethodNames = getSuperClassProtectedMethodNames(clazz);
        publicMethods.stream()
                     .filter(method -> !(method instanceof PhpDocMethod))
                     .filter(method -> superClassProtectedMethodNames.contains(method.getName()))
                     .map(Method::getNameIdentifier)
                     .filter(Objects::nonNull)
                     .forEach(identifier -> holder.registerProblem(identifier, getDescription(),
                                                                   PhpOverridingMethodVisibilityQuickFix.INSTANCE));
      }

      private Collection<String> getSuperClassProtectedMethodNames(@NotNull PhpClass clazz) {
        // Case-insensitive because PHP method names are, so a protected foo() in a parent matches
        // a public Foo() here.
        Set<String> methodNames = PhpStringUtil.createCaseInsensitiveSet();
        PhpClassHierarchyUtils.processSupers(clazz, false, true, c -> addProtectedMethodNames(methodNames, c));
        return methodNames;
      }

      // Returns true for every class, traits and interfaces included, as the result handed back to
      // processSupers for each super it visits.
      private static boolean addProtectedMethodNames(Set<String> methodNames, PhpClass c) {
        if (c.isTrait() || c.isInterface()) {
          return true;
        }

        Arrays.stream(c.getOwnMethods())
              .filter(method -> method.getAccess().isProtected())
              .map(Method::getName)
              .forEach(methodNames::add);
        return true;
      }

      private static @NotNull @InspectionMessage String getDescription() {
        return PhpBundle.message("inspection.codeSmell.overriding.method.visibility.description");
      }
    };
  }
}
