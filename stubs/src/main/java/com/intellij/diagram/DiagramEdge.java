// Stand-in for the diagram framework's DiagramEdge: an edge of a diagram from one node to another, of a relationship.
package com.intellij.diagram;

public interface DiagramEdge<T> {
  DiagramNode<T> getSource();

  DiagramNode<T> getTarget();

  DiagramRelationshipInfo getRelationship();
}
