// Stand-in for the platform's InsertionContext: where a chosen completion variant was inserted (file, editor, start and tail offsets, the char that chose it).
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

public class InsertionContext {
  private final Editor myEditor;
  private final PsiFile myFile;
  private final char myCompletionChar;
  private final int myStartOffset;
  private final RangeMarker myTail;
  private final int mySelectionEndOffset;
  private boolean myAddCompletionChar = true;

  public InsertionContext(Editor editor, PsiFile file, char completionChar, int startOffset, int tailOffset) {
    myEditor = editor;
    myFile = file;
    myCompletionChar = completionChar;
    myStartOffset = startOffset;
    // The selection end stays at the offset passed, unlike the platform, which moves it with
    // document edits.
    mySelectionEndOffset = tailOffset;
    myTail = editor.getDocument().createRangeMarker(tailOffset, tailOffset);
    myTail.setGreedyToRight(true);
  }

  public Editor getEditor() {
    return myEditor;
  }

  public PsiFile getFile() {
    return myFile;
  }

  public Project getProject() {
    return myFile.getProject();
  }

  public Document getDocument() {
    return myEditor.getDocument();
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getTailOffset() {
    return myTail.getEndOffset();
  }

  public int getSelectionEndOffset() {
    return mySelectionEndOffset;
  }

  public char getCompletionChar() {
    return myCompletionChar;
  }

  public void setAddCompletionChar(boolean addCompletionChar) {
    myAddCompletionChar = addCompletionChar;
  }

  public boolean shouldAddCompletionChar() {
    return myAddCompletionChar;
  }

  public void commitDocument() {
    PsiDocumentManager.getInstance(getProject()).commitDocument(getDocument());
  }
}
