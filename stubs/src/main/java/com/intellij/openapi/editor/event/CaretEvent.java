// Stand-in for the platform's CaretEvent: an editor's caret moved from one offset to another.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

public class CaretEvent {
  private final Editor myEditor;
  private final int myOldOffset;
  private final int myNewOffset;

  public CaretEvent(Editor editor, int oldOffset, int newOffset) {
    myEditor = editor;
    myOldOffset = oldOffset;
    myNewOffset = newOffset;
  }

  public Editor getEditor() {
    return myEditor;
  }

  public int getOldOffset() {
    return myOldOffset;
  }

  public int getNewOffset() {
    return myNewOffset;
  }
}
