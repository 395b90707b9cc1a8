// Stand-in for the platform's HierarchyBrowser: the view of a hierarchy (the host prints it instead of showing it).
package com.intellij.ide.hierarchy;

public interface HierarchyBrowser {
}
