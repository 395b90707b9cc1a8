// Stand-in for the diagram framework's DiagramNode: a node of a diagram, standing for one element.
package com.intellij.diagram;

public interface DiagramNode<T> {
  T getIdentifyingElement();

  DiagramProvider<T> getProvider();

  String getTooltip();
}
