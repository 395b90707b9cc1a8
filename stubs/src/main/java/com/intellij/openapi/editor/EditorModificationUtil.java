// Stand-in for the platform's EditorModificationUtil: the caret edits of EditorModificationUtilEx, and caret moves.
package com.intellij.openapi.editor;

public final class EditorModificationUtil extends EditorModificationUtilEx {
  private EditorModificationUtil() {
  }

  public static void moveCaretRelatively(Editor editor, int caretShift) {
    CaretModel caretModel = editor.getCaretModel();
    caretModel.moveToOffset(caretModel.getOffset() + caretShift);
  }
}
