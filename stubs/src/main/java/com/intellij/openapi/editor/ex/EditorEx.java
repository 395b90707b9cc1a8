// Stand-in for the platform's EditorEx: an editor with its own colour scheme, highlighter and file.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.vfs.VirtualFile;

public interface EditorEx extends Editor {
  EditorColorsScheme getColorsScheme();

  /** A scheme that reads the given one, with changes of its own on top. */
  EditorColorsScheme createBoundColorSchemeDelegate(EditorColorsScheme customGlobalScheme);

  void setHighlighter(EditorHighlighter highlighter);

  VirtualFile getVirtualFile();

  EditorGutterComponentEx getGutterComponentEx();
}
