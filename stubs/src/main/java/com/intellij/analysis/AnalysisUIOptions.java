// Stand-in for the platform's AnalysisUIOptions: how the inspection results are shown.
package com.intellij.analysis;

public class AnalysisUIOptions {
  public boolean SHOW_STRUCTURE = false;
  public boolean FILTER_RESOLVED_ITEMS = true;
}
