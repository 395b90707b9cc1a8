// Stand-in for the platform's Tools: one inspection of a profile, and whether it is on.
package com.intellij.codeInspection.ex;

import com.intellij.psi.PsiElement;

public final class Tools {
  private final InspectionToolWrapper<?, ?> myTool;
  private boolean myEnabled;

  public Tools(InspectionToolWrapper<?, ?> tool, boolean enabled) {
    myTool = tool;
    myEnabled = enabled;
  }

  public InspectionToolWrapper<?, ?> getTool() {
    return myTool;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  /** The inspection when it is on for the element, else null. */
  public InspectionToolWrapper<?, ?> getEnabledTool(PsiElement element) {
    // The element is ignored here; the platform applies scope settings.
    return myEnabled ? myTool : null;
  }
}
