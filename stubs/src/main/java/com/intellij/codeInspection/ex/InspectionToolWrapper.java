// Stand-in for the platform's InspectionToolWrapper: an inspection of a profile, created from its declaration on
// first use.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.InspectionEP;
import com.intellij.codeInspection.InspectionProfileEntry;

public abstract class InspectionToolWrapper<T extends InspectionProfileEntry, E extends InspectionEP> {
  protected final E myEP;
  private T myTool;

  protected InspectionToolWrapper(E ep) {
    myEP = ep;
  }

  protected InspectionToolWrapper(T tool) {
    myEP = null;
    myTool = tool;
  }

  public E getExtension() {
    return myEP;
  }

  @SuppressWarnings("unchecked")
  public synchronized T getTool() {
    if (myTool == null) myTool = (T)myEP.instantiateTool();
    return myTool;
  }

  public String getShortName() {
    return myEP != null ? myEP.getShortName() : getTool().getShortName();
  }

  public String getDisplayName() {
    return myEP != null && myEP.displayName != null ? myEP.displayName : getTool().getDisplayName();
  }

  /** Prepares the tool for a run; the plain tool needs nothing. */
  public void initialize(GlobalInspectionContext context) {
  }
}
