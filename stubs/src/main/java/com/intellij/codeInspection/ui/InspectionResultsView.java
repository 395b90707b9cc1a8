// Stand-in for the platform's InspectionResultsView: the view of one inspection run's results.
package com.intellij.codeInspection.ui;

public class InspectionResultsView {
  private final InspectionTree myTree = new InspectionTree();

  public InspectionTree getTree() {
    return myTree;
  }
}
