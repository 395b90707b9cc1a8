// Stand-in for the platform's RefElementNode: the results tree node of a reference-graph node.
package com.intellij.codeInspection.ui;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.CommonProblemDescriptor;
import com.intellij.codeInspection.InspectionToolResultExporter;
import com.intellij.codeInspection.reference.RefEntity;
import com.intellij.lang.annotation.HighlightSeverity;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

public class RefElementNode extends InspectionTreeNode {
  private final RefEntity myElement;
  private final InspectionToolPresentation myPresentation;

  public RefElementNode(RefEntity element, InspectionToolPresentation presentation, InspectionTreeNode parent) {
    super(parent);
    myElement = element;
    myPresentation = presentation;
  }

  public RefEntity getElement() {
    return myElement;
  }

  public InspectionToolPresentation getPresentation() {
    return myPresentation;
  }

  /** The text shown after the name, or null. */
  public String getTailText() {
    return null;
  }

  protected String calculatePresentableName() {
    return myElement == null ? "" : myElement.getQualifiedName();
  }

  @Override
  public String getPresentableText() {
    return calculatePresentableName();
  }

  public boolean isQuickFixAppliedFromView() {
    return false;
  }

  /** Counts the problems found on the node by level. */
  protected void visitProblemSeverities(Object2IntMap<HighlightDisplayLevel> counter) {
    CommonProblemDescriptor[] descriptors = myElement == null ? null : myPresentation.getProblemElements().get(myElement);
    if (descriptors == null) return;
    HighlightSeverity severity = InspectionToolResultExporter.getSeverity(myElement, null, myPresentation);
    HighlightDisplayLevel level = HighlightDisplayLevel.find(severity);
    if (level != null) counter.mergeInt(level, descriptors.length, Math::addExact);
  }
}
