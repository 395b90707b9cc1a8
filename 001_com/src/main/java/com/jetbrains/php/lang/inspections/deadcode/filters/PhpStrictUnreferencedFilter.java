/*
 * Narrows the parent filter's verdict: a reported element that something refers to is dropped
 * unless it is a PhpRefElementImpl whose isSuspiciousRecursive holds.
 */
package com.jetbrains.php.lang.inspections.deadcode.filters;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.GlobalInspectionTool;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import org.jetbrains.annotations.NotNull;

/**
 * Reports only the unused declarations that nothing refers to, or that only refer to themselves.
 */
public class PhpStrictUnreferencedFilter extends PhpUnreferencedFilter {
  public PhpStrictUnreferencedFilter(@NotNull GlobalInspectionTool tool, @NotNull GlobalInspectionContext context) {
    super(tool, context);
  }

  @Override
  public int getElementProblemCount(@NotNull PhpRefElement refElement) {
    // The parent runs first, so an element it already rejects stays 0 without the reference
    // checks.
    int problemCount = super.getElementProblemCount(refElement);
    // For example, a reported but referenced element keeps the parent's count only if
    // isSuspiciousRecursive is true; otherwise it gets 0.
    if (problemCount != 0 && refElement.isReferenced()
        && !(refElement instanceof PhpRefElementImpl && ((PhpRefElementImpl)refElement).isSuspiciousRecursive())) {
      return 0;
    }
    return problemCount;
  }
}
