/*
 * Decides how an element is counted for the unreferenced-declaration report. An element gets a
 * nonzero result only when it passes IS_ELEMENT_ALLOWED, is not an entry point, is marked
 * suspicious and is one the context says to check for this tool.
 */
package com.jetbrains.php.lang.inspections.deadcode.filters;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.GlobalInspectionTool;
import com.intellij.codeInspection.ex.GlobalInspectionContextBase;
import com.intellij.codeInspection.reference.RefElement;
import com.intellij.codeInspection.reference.RefElementImpl;
import com.intellij.codeInspection.reference.RefFile;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElement;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpUnreferencedFilter extends PhpRefUnreachableFilter {
  public PhpUnreferencedFilter(@NotNull GlobalInspectionTool tool, @NotNull GlobalInspectionContext context) {
    super(tool, context);
  }

  @Override
  public int getElementProblemCount(@NotNull PhpRefElement refElement) {
    final boolean isAllowed = IS_ELEMENT_ALLOWED.value(refElement);
    boolean notShown = refElement.isEntry();
    // Anything not suspicious is treated like an entry point and hidden.
    notShown |=  !((RefElementImpl)refElement).isSuspicious();
    if (isAllowed && !notShown) {

      if (!((GlobalInspectionContextBase)myContext).isToCheckMember(refElement, myTool)) {
        return 0;
      }

      if (refElement instanceof PhpRefField) {
        PhpRefField refField = (PhpRefField)refElement;
        if (!isExternallyReferenced(refElement)) {
          // Exclusive or is true only for one-sided use, for example a field read but never
          // written gives true ^ false = true and returns 1; a field both read and written falls
          // through to -1.
          boolean wasUsedInOneDirection = refField.isForReading() ^ refField.isForWriting();
          if (wasUsedInOneDirection) {
            return 1;
          }
        }
      }

      if (refElement instanceof PhpRefClass && ((PhpRefClass)refElement).isAnonymous()) {
        return 0;
      }

      // Every other checked element, including non-anonymous classes, returns -1.
      return -1;
    }

    return 0;
  }

  /**
   * True when some incoming reference comes from a file itself rather than from a declaration
   * inside it.
   */
  protected static boolean isExternallyReferenced(RefElement refElement) {
    return StreamEx.of(refElement.getInReferences()).anyMatch(el -> el instanceof RefFile);
  }

}
