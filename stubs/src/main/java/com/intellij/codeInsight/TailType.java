// Stand-in for the platform's TailType: what is typed after a completed lookup string (processTail inserts it at the
// tail offset and gives the caret's new offset).
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;

public abstract class TailType {
  public abstract int processTail(Editor editor, int tailOffset);

  /** Moves the caret the given distance past the tail offset and gives its new offset. */
  public static int moveCaret(Editor editor, int tailOffset, int delta) {
    int offset = tailOffset + delta;
    editor.getCaretModel().moveToOffset(offset);
    return offset;
  }
}
