// Stand-in for the platform's LocalInspectionToolWrapper: a local inspection of a profile.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.InspectionEP;
import com.intellij.codeInspection.LocalInspectionTool;

public class LocalInspectionToolWrapper extends InspectionToolWrapper<LocalInspectionTool, InspectionEP> {
  public LocalInspectionToolWrapper(InspectionEP ep) {
    super(ep);
  }

  public LocalInspectionToolWrapper(LocalInspectionTool tool) {
    super(tool);
  }
}
