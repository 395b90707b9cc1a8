// Stand-in for the platform's TreeBasedStructureViewBuilder: a structure view shown as the tree of a model.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;

public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
  /** The model of the view for the file, with the caret of the editor (null where there is none). */
  public abstract StructureViewModel createStructureViewModel(Editor editor);
}
