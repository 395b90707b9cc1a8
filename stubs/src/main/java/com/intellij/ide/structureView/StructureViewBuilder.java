// Stand-in for the platform's StructureViewBuilder: what makes the structure view of a file (this host shows no view
// component; a TreeBasedStructureViewBuilder hands out the view's model).
package com.intellij.ide.structureView;

public interface StructureViewBuilder {
}
