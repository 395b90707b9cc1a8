package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.codeStyle.CodeStyleManager;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds lines to a comment while Enter is handled in it: each line goes after the current one (or splits it at the
 * caret, carrying the rest of it), indented as a line inside the comment, and becomes the current line with the caret
 * after its inserted text. {@link #commitChanges()} commits the document and has the code style adjust the indent of
 * the lines that ask for it.
 */
public final class CommentInserter {
  private final Project myProject;
  private final Document myDocument;
  private final Editor myEditor;
  /**
   * The line that the next insert goes after; it moves down by one with each insert.
   */
  private int myCurrentLine;
  /**
   * Line numbers, taken at insert time, whose indent the code style sets in commitChanges.
   */
  private final List<Integer> myLinesToIndent = new ArrayList<>();

  public CommentInserter(@NotNull Project project, @NotNull Document document, @NotNull Editor editor, int lineNumber) {
    myProject = project;
    myDocument = document;
    myEditor = editor;
    myCurrentLine = lineNumber;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull Editor getEditor() {
    return myEditor;
  }

  /** The line last inserted (at first, the line Enter was pressed on). */
  public int getCurrentLine() {
    return myCurrentLine;
  }

  /** Splits the line at the caret: the rest of it goes to a new line after the prefix and the text, indented. */
  public void insertLine(@NotNull String prefix, @NotNull String text) {
    insertLine(prefix, text, true, true, "");
  }

  /**
   * Inserts a new line of the prefix, the asterisk and the text (its leading blanks dropped): at the caret, carrying the rest of the line, or else
   * after the current line. The new line gets the indent of a line inside the comment (one more space than a line that
   * opens the comment); the code style adjusts it on commit when asked to.
   */
  public void insertLine(@NotNull String prefix, @NotNull String text, boolean atCaret, boolean adjustIndent, @NotNull String asterisk) {
    // At the caret, the rest of the line moves down with the new one; otherwise the line is
    // appended after the current line's end.
    int offset = atCaret ? myEditor.getCaretModel().getOffset() : myDocument.getLineEndOffset(myCurrentLine);
    // Blanks leading the combined prefix, asterisk and text are dropped, so the indent comes only
    // from commentLineIndent. With indent "     " and text "* foo", the line is "     * foo".
    String line = commentLineIndent() + (prefix + asterisk + text).stripLeading();
    myDocument.insertString(offset, "\n" + line);
    myCurrentLine++;
    // Puts the caret at the end of the inserted text: offset, plus 1 for the '\n', plus the line's
    // length. Any carried rest of the line stays after the caret.
    myEditor.getCaretModel().moveToOffset(offset + 1 + line.length());
    // The recorded number stays valid, because later inserts land below this line.
    if (adjustIndent) myLinesToIndent.add(myCurrentLine);
  }

  /** Commits the document and adjusts the indent of the lines inserted to be indented, keeping the caret after the text. */
  public void commitChanges() {
    // Committed before adjusting, since the code style reads the PSI.
    PsiDocumentManager.getInstance(myProject).commitDocument(myDocument);
    for (int line : myLinesToIndent) {
      // Skips a recorded line that no longer exists in the document.
      if (line >= myDocument.getLineCount()) continue;
      int caret = myEditor.getCaretModel().getOffset();
      int lineStart = myDocument.getLineStartOffset(line);
      // The length before the change, so the indent change can be added to the caret.
      int before = myDocument.getTextLength();
      CodeStyleManager.getInstance(myProject).adjustLineIndent(myDocument, lineStart);
      // Only a caret on or after the line's start moves: it shifts by the change in length, for
      // example +2 when two spaces were added.
      if (caret >= lineStart) myEditor.getCaretModel().moveToOffset(caret + myDocument.getTextLength() - before);
    }
    // Cleared, so a second commit does not indent the same lines again.
    myLinesToIndent.clear();
    // Committed again, since the indent changes left the PSI stale.
    PsiDocumentManager.getInstance(myProject).commitDocument(myDocument);
  }

  /** The indent of the current line, and one space more when that line opens the comment ("/**" under it lines up "*"). */
  private @NotNull String commentLineIndent() {
    CharSequence chars = myDocument.getCharsSequence();
    int start = myDocument.getLineStartOffset(myCurrentLine);
    int end = myDocument.getLineEndOffset(myCurrentLine);
    int i = start;
    while (i < end && (chars.charAt(i) == ' ' || chars.charAt(i) == '\t')) i++;
    String indent = chars.subSequence(start, i).toString();
    return i + 1 < end && chars.charAt(i) == '/' && chars.charAt(i + 1) == '*' ? indent + " " : indent;
  }
}
