// Stand-in for the platform's GlobalInspectionToolWrapper: a global inspection of a profile.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.GlobalInspectionTool;
import com.intellij.codeInspection.InspectionEP;

public class GlobalInspectionToolWrapper extends InspectionToolWrapper<GlobalInspectionTool, InspectionEP> {
  public GlobalInspectionToolWrapper(InspectionEP ep) {
    super(ep);
  }

  public GlobalInspectionToolWrapper(GlobalInspectionTool tool) {
    super(tool);
  }
}
