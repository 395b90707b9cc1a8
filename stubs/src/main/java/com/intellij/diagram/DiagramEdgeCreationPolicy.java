// Stand-in for the diagram framework's DiagramEdgeCreationPolicy: which nodes an edge drawn by hand may start and end at.
package com.intellij.diagram;

public interface DiagramEdgeCreationPolicy<T> {
  boolean acceptSource(DiagramNode<T> source);

  boolean acceptTarget(DiagramNode<T> target);
}
