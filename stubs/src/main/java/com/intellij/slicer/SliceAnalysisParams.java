// Stand-in for the platform's SliceAnalysisParams: what a data-flow slice follows: the values that flow to the
// expression (dataFlowToThis) or where its value flows, in which scope, and whether uses of an instance count.
package com.intellij.slicer;

import com.intellij.analysis.AnalysisScope;

public class SliceAnalysisParams {
  public boolean dataFlowToThis = true;
  public boolean showInstanceDereferences = true;
  public AnalysisScope scope;
}
