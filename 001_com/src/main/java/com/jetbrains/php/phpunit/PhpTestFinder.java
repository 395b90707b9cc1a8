/*
 * Navigates between PHP code and its tests by querying the descriptor of every registered test
 * framework type. findSourceElement lifts any PSI element to its enclosing method or class. The
 * two finder methods try matches for the method first and fall back to the containing class when
 * none are found, while flatFromDescriptors merges all descriptor results and orders them by
 * getWeight. isTest decides by class name through the same descriptors.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testIntegration.TestFinder;
import com.intellij.testIntegration.TestFinderHelper;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.testFramework.PhpTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTestFinder implements TestFinder {
  @Override
  public PhpNamedElement findSourceElement(@NotNull PsiElement from) {
    // Non-strict: the element itself counts if it is a class or method, and the nearest enclosing
    // one wins, so a position inside a method yields the method; null outside both.
    return (PhpNamedElement)PsiTreeUtil.getNonStrictParentOfType(from, PhpClass.class, Method.class);
  }

  @Override
  public @NotNull Collection<PsiElement> findTestsForClass(@NotNull PsiElement element) {
    final PhpNamedElement sourceElement = findSourceElement(element);
    if (sourceElement instanceof Method) {
      final PhpClass containingClass = ((Method)sourceElement).getContainingClass();
      final Collection<PsiElement> testsForMethod = flatFromDescriptors(descriptor -> descriptor.findTests((Method)sourceElement), containingClass);
      // Falls back to the whole class when no framework knows tests for this method; with no
      // containing class the empty result is returned as is.
      return !testsForMethod.isEmpty() || containingClass == null ? testsForMethod : findTestsForClass(containingClass);
    }
    if (sourceElement instanceof PhpClass) {
      return flatFromDescriptors(descriptor -> descriptor.findTests((PhpClass)sourceElement), (PhpClass)sourceElement);
    }
    return Collections.emptySet();
  }

  @Override
  public @NotNull Collection<PsiElement> findClassesForTest(@NotNull PsiElement element) {
    final PhpNamedElement sourceElement = findSourceElement(element);
    if (sourceElement instanceof Method) {
      final PhpClass containingClass = ((Method)sourceElement).getContainingClass();
      final Collection<PsiElement> targetsForMethod = flatFromDescriptors(descriptor -> descriptor.findMethods((Method)sourceElement), containingClass);
      return !targetsForMethod.isEmpty() || containingClass == null ? targetsForMethod : findClassesForTest(containingClass);
    }
    else if (sourceElement instanceof PhpClass) {
      final String name = sourceElement.getName();
      return flatFromDescriptors(descriptor -> descriptor.findClasses((PhpClass)sourceElement, name), (PhpClass)sourceElement);
    }
    return Collections.emptySet();
  }

  @Override
  public boolean isTest(@NotNull PsiElement element) {
    PhpNamedElement sourceElement = findSourceElement(element);
    if (sourceElement instanceof PhpClass testClass) {
      // Interfaces, abstract classes and traits are never tests, whatever their names.
      if (testClass.isInterface() || testClass.isAbstract() || testClass.isTrait()) {
        return false;
      }

      for (PhpTestDescriptor descriptor : ContainerUtil.map(PhpTestFrameworkType.getTestFrameworkTypes(), PhpTestFrameworkType::getDescriptor)) {
        if (descriptor.isTestClassName(testClass.getName())) {
          return true;
        }
      }
    }

    if (sourceElement instanceof Method) {
      // PhpDocMethod elements are excluded even when their class is a test class.
      if (sourceElement instanceof PhpDocMethod) {
        return false;
      }

      final PhpClass containingClass = ((Method)sourceElement).getContainingClass();
      // Any other method counts as a test when its containing class passes the class check above.
      return containingClass != null && isTest(containingClass);
    }
    return false;
  }

  private static @NotNull <T extends PhpNamedElement> Collection<PsiElement> flatFromDescriptors(@NotNull Function<PhpTestDescriptor, Collection<T>> f,
                                                                                                @Nullable PhpClass clazz) {
    // Computed once so every result is weighted against the same source namespace.
    String namespace = clazz != null ? clazz.getNamespaceName() : null;
    // Passing false orders by descending weight, so same-namespace project results come first,
    // then other namespaces, library code, and elements with no class.
    return TestFinderHelper.getSortedElements(StreamEx.of(ContainerUtil.map(PhpTestFrameworkType.getTestFrameworkTypes(), PhpTestFrameworkType::getDescriptor))
                               .toFlatList(f)
                               .stream()
                               .map(e -> Pair.<PsiNamedElement, Integer>create(e, getWeight(e, namespace)))
                               .collect(Collectors.toList()), false);
  }

  /**
   * Example weights: a test class in project code in the source's namespace scores 3, one in
   * another namespace 2, one in library source 1 whatever its namespace, and a method without a
   * containing class 0.
   */
  private static int getWeight(PhpNamedElement e, @Nullable String targetClassNamespaceName) {
    // Precondition: every descriptor result is a PhpClass or a Method; anything else fails this
    // cast.
    PhpClass clazz = (e instanceof PhpClass) ? (PhpClass)e : ((Method)e).getContainingClass();
    if (clazz == null) {
      return 0;
    }

    if (PhpRefUtil.isInLibrarySource(e, e.getContainingFile().getVirtualFile())) {
      return 1;
    }

    if (!PhpLangUtil.equalsNamespaceNames(clazz.getNamespaceName(), targetClassNamespaceName)) {
      return 2;
    }

    return 3;
  }
}
