// Stand-in for the platform's CopyAction: the editor's Copy. Its handler puts the selection (with none, the caret line)
// on the clipboard.
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.ide.CopyPasteManager;

import java.awt.datatransfer.StringSelection;

public final class CopyAction {
  private CopyAction() {
  }

  /** Whether Copy with nothing selected copies nothing; this host has no setting for it, so the caret line is copied. */
  public static boolean isSkipCopyPasteForEmptySelection() {
    return false;
  }

  /** The default handler of Copy. */
  public static final class Handler extends EditorActionHandler {
    @Override
    protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
      SelectionModel selectionModel = editor.getSelectionModel();
      if (!selectionModel.hasSelection(true)) {
        if (isSkipCopyPasteForEmptySelection()) return;
        selectionModel.selectLineAtCaret();
      }
      String text = selectionModel.getSelectedText();
      if (text != null) CopyPasteManager.getInstance().setContents(new StringSelection(text));
    }
  }
}
