// Stand-in for the diagram framework's DiagramItemOrderingManager: how the items of a node are ordered in the diagram window (the window is the host's; nothing of it is asked here).
package com.intellij.diagram;

public interface DiagramItemOrderingManager {
}
