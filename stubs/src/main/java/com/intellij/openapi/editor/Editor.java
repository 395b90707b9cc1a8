// Stand-in for the platform's Editor: a document shown with a caret and a selection.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

import javax.swing.JComponent;

public interface Editor extends UserDataHolder {
  Document getDocument();

  Project getProject();

  CaretModel getCaretModel();

  SelectionModel getSelectionModel();

  ScrollingModel getScrollingModel();

  MarkupModel getMarkupModel();

  EditorSettings getSettings();

  FoldingModel getFoldingModel();

  JComponent getComponent();

  /** The highlighter that colours the editor's text. */
  com.intellij.openapi.editor.highlighter.EditorHighlighter getHighlighter();

  /** The colour scheme the editor is painted with (the global one). */
  default com.intellij.openapi.editor.colors.EditorColorsScheme getColorsScheme() {
    return com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().getGlobalScheme();
  }

  default JComponent getContentComponent() {
    return getComponent();
  }

  /** Where the offset's character is drawn: the host lays the text out in cells of 8 by 16 pixels. */
  default java.awt.Point offsetToXY(int offset) {
    LogicalPosition position = offsetToLogicalPosition(offset);
    return new java.awt.Point(position.column * 8, position.line * 16);
  }

  /**
   * Always false in this stub; the platform's editors made as viewers return true.
   */
  default boolean isViewer() {
    return false;
  }

  default LogicalPosition offsetToLogicalPosition(int offset) {
    Document document = getDocument();
    int line = document.getLineNumber(offset);
    return new LogicalPosition(line, offset - document.getLineStartOffset(line));
  }

  default int logicalPositionToOffset(LogicalPosition position) {
    Document document = getDocument();
    int start = document.getLineStartOffset(position.line);
    return Math.min(start + position.column, document.getLineEndOffset(position.line));
  }
}
