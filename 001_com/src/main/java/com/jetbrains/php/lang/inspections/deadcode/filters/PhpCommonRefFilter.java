package com.jetbrains.php.lang.inspections.deadcode.filters;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.GlobalInspectionTool;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import org.jetbrains.annotations.NotNull;

/**
 * Decides which nodes of the PHP reference graph the dead-code inspection reports.
 */
public abstract class PhpCommonRefFilter {
  /**
   * Only valid declarations of the analysed code (not of a built-in library) can be reported.
   */
  protected static final Condition<PhpRefElement> IS_ELEMENT_ALLOWED = refElement -> refElement.isValid() && !refElement.isFromCommon();

  @NotNull protected final GlobalInspectionTool myTool;
  @NotNull protected final GlobalInspectionContext myContext;

  protected PhpCommonRefFilter(@NotNull GlobalInspectionTool tool, @NotNull GlobalInspectionContext context) {
    myTool = tool;
    myContext = context;
  }

  /**
   * 0 when the element is not reported, -1 when it is reported as unused, else the number of problems found.
   */
  public abstract int getElementProblemCount(@NotNull PhpRefElement refElement);

  public boolean accepts(@NotNull PhpRefElement refElement) {
    // Both -1 and a positive count are reported; only 0 is not.
    return getElementProblemCount(refElement) != 0;
  }
}
