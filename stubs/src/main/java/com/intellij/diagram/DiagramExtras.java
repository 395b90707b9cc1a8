// Stand-in for the diagram framework's DiagramExtras: a provider's additions to the diagram window (the window is the host's; nothing of it is asked here).
package com.intellij.diagram;

public interface DiagramExtras<T> {
}
