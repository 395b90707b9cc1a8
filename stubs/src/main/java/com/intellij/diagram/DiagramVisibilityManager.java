// Stand-in for the diagram framework's DiagramVisibilityManager: which visibility levels of a node's items are shown in the diagram window (the window is the host's; nothing of it is asked here).
package com.intellij.diagram;

public interface DiagramVisibilityManager {
}
