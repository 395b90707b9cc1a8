// Stand-in for the diagram framework's DiagramRelationshipManager: the relationship a diagram window draws between elements (the window is the host's; nothing of it is asked here).
package com.intellij.diagram;

public interface DiagramRelationshipManager<T> {
}
