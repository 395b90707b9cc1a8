// Stand-in for the platform's SliceTreeBuilder: the tree of a slice's panel (no panel is shown here).
package com.intellij.slicer;

public class SliceTreeBuilder {
}
