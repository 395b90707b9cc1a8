// Stand-in for the platform's EditorModificationUtilEx: types text at the caret (over the selection, if any).
package com.intellij.openapi.editor;

public class EditorModificationUtilEx {
  protected EditorModificationUtilEx() {
  }

  public static int insertStringAtCaret(Editor editor, String s) {
    return insertStringAtCaret(editor, s, false, true);
  }

  public static int insertStringAtCaret(Editor editor, String s, boolean toProcessOverwriteMode) {
    return insertStringAtCaret(editor, s, toProcessOverwriteMode, s.length());
  }

  public static int insertStringAtCaret(Editor editor, String s, boolean toProcessOverwriteMode, boolean toMoveCaret) {
    return insertStringAtCaret(editor, s, toProcessOverwriteMode, toMoveCaret ? s.length() : 0);
  }

  /** Inserts the text and puts the caret caretShift chars after the insertion point; returns that point. */
  public static int insertStringAtCaret(Editor editor, String s, boolean toProcessOverwriteMode, int caretShift) {
    // This stub ignores toProcessOverwriteMode; the platform's overwrites the text after the caret
    // in overwrite mode.
    SelectionModel selection = editor.getSelectionModel();
    if (selection.hasSelection()) {
      int start = selection.getSelectionStart();
      editor.getDocument().deleteString(start, selection.getSelectionEnd());
      selection.removeSelection();
      editor.getCaretModel().moveToOffset(start);
    }
    int offset = editor.getCaretModel().getOffset();
    editor.getDocument().insertString(offset, s);
    editor.getCaretModel().moveToOffset(offset + caretShift);
    return offset;
  }
}
