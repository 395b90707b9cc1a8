// Stand-in for the platform's old DiffUtil: whether an editor is one of a diff viewer.
package com.intellij.openapi.diff.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.impl.EditorImpl;

public final class DiffUtil {
  private DiffUtil() {
  }

  public static boolean isDiffEditor(Editor editor) {
    return editor instanceof EditorImpl impl && impl.getEditorKind() == EditorKind.DIFF;
  }
}
