/*
 * Suppresses dead-code reports for classes and class members when a related element is in use.
 * getElementProblemCount starts from the parent filter's count and, for a class or member with a
 * positive count, returns 0 if any duplicate is referenced, reachable or an entry point, or if a
 * walk through the hierarchy finds such an element. Members walk to their super members and
 * classes walk to their subclasses, and one visited set is shared through the whole recursion.
 */
package com.jetbrains.php.lang.inspections.deadcode.filters;

import com.intellij.codeInspection.ex.GlobalInspectionContextImpl;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpHierarchyUnreferencedFilter extends PhpStrictUnreferencedFilter {
  @NotNull
  private static final Set<PhpRefElement> EMPTY_REF_ELEMENTS = new HashSet<>();

  public PhpHierarchyUnreferencedFilter(@NotNull PhpUnusedDeclarationInspection tool, @NotNull GlobalInspectionContextImpl context) {
    super(tool, context);
  }

  @Override
  public int getElementProblemCount(@NotNull PhpRefElement refElement) {
    int problemCount = super.getElementProblemCount(refElement);
    // A count of 0 or less from the parent is returned unchanged, so duplicates and the hierarchy
    // are only looked at for elements that would otherwise be reported.
    if (problemCount > 0 && (refElement instanceof PhpRefClassMember || refElement instanceof PhpRefClass)) {
      Collection<? extends PhpRefElement> duplicates = refElement instanceof PhpRefClass
                      ? ((PhpRefClass)refElement).getDuplicates()
                      : ((PhpRefClassMember)refElement).getDuplicates();
      for (PhpRefElement duplicate : duplicates) {
        if (isUsed(duplicate)) return 0;
      }
      // A fresh set per call keeps visits from one element's check from hiding elements in the
      // next one.
      if (hasReferencedElementInHierarchy(refElement, new HashSet<>())) return 0;
    }
    return problemCount;
  }

  private static boolean isUsed(@NotNull PhpRefElement element) {
    return element.isReferenced() || element.isReachable() || element.isEntry();
  }

  private static boolean hasReferencedElementInHierarchy(@NotNull PhpRefElement element, @NotNull Set<PhpRefElement> usedMembers) {
    // add returns false for an element already seen, so a cycle or a diamond in the hierarchy is
    // cut off instead of recursing forever.
    if (usedMembers.add(element)) {
      if (isUsed(element)) return true;
      for (PhpRefElement superRefElement : getHierarchyElements(element)) {
        if (hasReferencedElementInHierarchy(superRefElement, usedMembers)) return true;
      }
    }
    return false;
  }

  @NotNull
  private static Collection<? extends PhpRefElement> getHierarchyElements(@NotNull PhpRefElement element) {
    if (element instanceof PhpRefClassMember) return ((PhpRefClassMember)element).getSuperMembers();
    // Classes look downward: a used subclass keeps its parent class from being reported.
    if (element instanceof PhpRefClass) return ((PhpRefClass)element).getSubClasses();
    return EMPTY_REF_ELEMENTS;
  }
}
