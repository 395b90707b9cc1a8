// Stand-in for the diagram framework's DiagramRelationshipInfo: the kind of relationship an edge shows, known by its name.
package com.intellij.diagram;

public class DiagramRelationshipInfo {
  /** An edge that stands for no relationship in the code. */
  public static final DiagramRelationshipInfo NO_RELATIONSHIP = new DiagramRelationshipInfo("NO_RELATIONSHIP");

  private final String myName;

  public DiagramRelationshipInfo(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
