// Stand-in for the platform's CompletionInitializationContext: what contributors see before completion starts (the
// editor, file and caret offsets) and may adjust: the dummy identifier inserted at the caret in the file copy that
// completion runs on, and where the identifier to replace ends.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public class CompletionInitializationContext {
  public static final String DUMMY_IDENTIFIER = "IntellijIdeaRulezzz ";
  public static final String DUMMY_IDENTIFIER_TRIMMED = "IntellijIdeaRulezzz";
  public static final OffsetKey START_OFFSET = OffsetKey.create("startOffset");
  public static final OffsetKey SELECTION_END_OFFSET = OffsetKey.create("selectionEnd");
  public static final OffsetKey IDENTIFIER_END_OFFSET = OffsetKey.create("identifierEnd");

  private final Editor myEditor;
  private final PsiFile myFile;
  private final CompletionType myCompletionType;
  private final int myInvocationCount;
  private final OffsetMap myOffsetMap = new OffsetMap();
  private String myDummyIdentifier = DUMMY_IDENTIFIER;

  public CompletionInitializationContext(Editor editor, PsiFile file, CompletionType completionType, int invocationCount) {
    myEditor = editor;
    myFile = file;
    myCompletionType = completionType;
    myInvocationCount = invocationCount;
    int start = editor.getSelectionModel().hasSelection() ? editor.getSelectionModel().getSelectionStart() : editor.getCaretModel().getOffset();
    int end = editor.getSelectionModel().hasSelection() ? editor.getSelectionModel().getSelectionEnd() : start;
    myOffsetMap.addOffset(START_OFFSET, start);
    myOffsetMap.addOffset(SELECTION_END_OFFSET, end);
    // The identifier end starts at the selection end, or at the caret when nothing is selected.
    // The platform scans on past the identifier characters that follow, so here a word running on
    // after the caret is not replaced unless setReplacementOffset moves this offset.
    myOffsetMap.addOffset(IDENTIFIER_END_OFFSET, end);
  }

  public Editor getEditor() {
    return myEditor;
  }

  public PsiFile getFile() {
    return myFile;
  }

  public com.intellij.openapi.project.Project getProject() {
    return myFile.getProject();
  }

  public CompletionType getCompletionType() {
    return myCompletionType;
  }

  public int getInvocationCount() {
    return myInvocationCount;
  }

  public OffsetMap getOffsetMap() {
    return myOffsetMap;
  }

  public int getStartOffset() {
    return myOffsetMap.getOffset(START_OFFSET);
  }

  public int getSelectionEndOffset() {
    return myOffsetMap.getOffset(SELECTION_END_OFFSET);
  }

  public int getIdentifierEndOffset() {
    return myOffsetMap.getOffset(IDENTIFIER_END_OFFSET);
  }

  /** Where the text the chosen variant replaces ends. */
  public void setReplacementOffset(int idEnd) {
    myOffsetMap.addOffset(IDENTIFIER_END_OFFSET, idEnd);
  }

  public String getDummyIdentifier() {
    return myDummyIdentifier;
  }

  public void setDummyIdentifier(String dummyIdentifier) {
    myDummyIdentifier = dummyIdentifier;
  }
}
