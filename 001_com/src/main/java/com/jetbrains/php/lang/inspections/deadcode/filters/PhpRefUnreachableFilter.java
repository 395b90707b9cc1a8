/*
 * Counts an element as a single problem only when all checks pass in order. It must be allowed and
 * not an entry point, it must be a PhpRefElementImpl marked suspicious, and the global context
 * must say this tool checks it. It never returns -1 or more than 1.
 */
package com.jetbrains.php.lang.inspections.deadcode.filters;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.GlobalInspectionTool;
import com.intellij.codeInspection.ex.GlobalInspectionContextBase;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import org.jetbrains.annotations.NotNull;

/**
 * Reports the declarations that no entry point reaches.
 */
public class PhpRefUnreachableFilter extends PhpCommonRefFilter {
  public PhpRefUnreachableFilter(@NotNull GlobalInspectionTool tool, @NotNull GlobalInspectionContext context) {
    super(tool, context);
  }

  @Override
  public int getElementProblemCount(@NotNull PhpRefElement refElement) {
    if (!IS_ELEMENT_ALLOWED.value(refElement) || refElement.isEntry()) return 0;
    // Elements of any other implementation are never reported.
    if (!(refElement instanceof PhpRefElementImpl) || !((PhpRefElementImpl)refElement).isSuspicious()) return 0;
    // The context must be a GlobalInspectionContextBase for this cast to succeed.
    return ((GlobalInspectionContextBase)myContext).isToCheckMember(refElement, myTool) ? 1 : 0;
  }
}
