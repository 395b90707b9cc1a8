// Stand-in for the diagram framework's DiagramColorManager: the colours of nodes and edges in the diagram window (the window is the host's; nothing of it is asked here).
package com.intellij.diagram;

public interface DiagramColorManager {
}
