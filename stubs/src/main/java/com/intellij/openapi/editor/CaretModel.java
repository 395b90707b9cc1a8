// Stand-in for the platform's CaretModel: the caret offset of an editor, kept inside its document; its listeners are
// told when the caret moves.
package com.intellij.openapi.editor;

public class CaretModel {
  private final Editor myEditor;
  private int myOffset;
  private final Caret myCaret = new Caret(this);
  private final java.util.List<com.intellij.openapi.editor.event.CaretListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public CaretModel(Editor editor) {
    myEditor = editor;
  }

  public int getOffset() {
    return Math.min(myOffset, myEditor.getDocument().getTextLength());
  }

  public Caret getCurrentCaret() {
    return myCaret;
  }

  /**
   * Always one here, while a platform editor may hold several carets.
   */
  public int getCaretCount() {
    return 1;
  }

  public void moveToOffset(int offset) {
    int old = getOffset();
    myOffset = Math.max(0, Math.min(offset, myEditor.getDocument().getTextLength()));
    if (old != myOffset) {
      com.intellij.openapi.editor.event.CaretEvent event = new com.intellij.openapi.editor.event.CaretEvent(myEditor, old, myOffset);
      for (com.intellij.openapi.editor.event.CaretListener listener : myListeners) listener.caretPositionChanged(event);
    }
  }

  public void addCaretListener(com.intellij.openapi.editor.event.CaretListener listener) {
    myListeners.add(listener);
  }

  public void removeCaretListener(com.intellij.openapi.editor.event.CaretListener listener) {
    myListeners.remove(listener);
  }

  public void moveToLogicalPosition(LogicalPosition position) {
    moveToOffset(myEditor.logicalPositionToOffset(position));
  }

  /**
   * The selection, block-selection and scrolling flags are ignored here, while the platform
   * extends the selection and scrolls the editor as they ask.
   */
  public void moveCaretRelatively(int columnShift, int lineShift, boolean withSelection, boolean blockSelection, boolean scrollToCaret) {
    LogicalPosition position = myEditor.offsetToLogicalPosition(getOffset());
    int line = Math.max(0, Math.min(position.line + lineShift, myEditor.getDocument().getLineCount() - 1));
    moveToLogicalPosition(new LogicalPosition(line, Math.max(0, position.column + columnShift)));
  }
}
