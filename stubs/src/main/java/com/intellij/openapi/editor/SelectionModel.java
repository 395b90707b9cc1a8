// Stand-in for the platform's SelectionModel: the selected range of an editor (start == end: no selection).
package com.intellij.openapi.editor;

public class SelectionModel {
  private final Editor myEditor;
  private int myStart;
  private int myEnd;
  private int myLead;

  public SelectionModel(Editor editor) {
    myEditor = editor;
  }

  public int getSelectionStart() {
    return hasSelection() ? myStart : myEditor.getCaretModel().getOffset();
  }

  public int getSelectionEnd() {
    return hasSelection() ? myEnd : myEditor.getCaretModel().getOffset();
  }

  /** Selects from startOffset to endOffset; endOffset is the lead end, where the caret is (it may come first). */
  public void setSelection(int startOffset, int endOffset) {
    myStart = Math.min(startOffset, endOffset);
    myEnd = Math.max(startOffset, endOffset);
    myLead = endOffset;
  }

  public int getLeadSelectionOffset() {
    return hasSelection() ? myLead : myEditor.getCaretModel().getOffset();
  }

  public boolean hasSelection() {
    return myStart != myEnd && myEnd <= myEditor.getDocument().getTextLength();
  }

  /** Whether there is a selection (an editor here has one caret, so anyCaret changes nothing). */
  public boolean hasSelection(boolean anyCaret) {
    return hasSelection();
  }

  public void removeSelection() {
    myStart = myEnd = 0;
  }

  public String getSelectedText() {
    return hasSelection() ? myEditor.getDocument().getCharsSequence().subSequence(myStart, myEnd).toString() : null;
  }

  public void selectLineAtCaret() {
    Document document = myEditor.getDocument();
    int line = document.getLineNumber(myEditor.getCaretModel().getOffset());
    setSelection(document.getLineStartOffset(line), Math.min(document.getLineEndOffset(line) + 1, document.getTextLength()));
  }
}
