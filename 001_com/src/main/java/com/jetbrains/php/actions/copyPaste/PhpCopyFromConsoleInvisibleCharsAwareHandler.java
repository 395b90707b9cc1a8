/*
 * Wraps the editor copy handler so that copying from an interactive PHP debugger console puts the
 * selected text on the clipboard with every U+200C (zero width non-joiner) character removed;
 * other editors, and selections that end up empty, fall through to the wrapped handler.
 */
package com.jetbrains.php.actions.copyPaste;

import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actions.CopyAction;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCopyFromConsoleInvisibleCharsAwareHandler extends EditorActionHandler {
  private final EditorActionHandler myOriginalHandler;

  public PhpCopyFromConsoleInvisibleCharsAwareHandler(EditorActionHandler originalHandler) {
    myOriginalHandler = originalHandler;
  }

  @Override
  protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
    SelectionModel selectionModel = editor.getSelectionModel();
    // With no selection on any caret, the caret line is selected unless the setting to skip
    // copying empty selections is on; in that case the second check fails and the original handler
    // runs.
    if (!selectionModel.hasSelection(true)) {
      if (!CopyAction.isSkipCopyPasteForEmptySelection()) {
        selectionModel.selectLineAtCaret();
      }
    }

    if (selectionModel.hasSelection(true)) {
      ConsoleViewImpl console = editor.getUserData(ConsoleViewImpl.CONSOLE_VIEW_IN_EDITOR_VIEW);
      if (console instanceof LanguageConsoleView &&
          PhpDebuggerEditorsProvider.isInteractiveConsole(((LanguageConsoleView)console).getVirtualFile())) {
        String text = selectionModel.getSelectedText();
        // Empty selected text is not copied here but handed to the original handler, which still
        // sees any line selection made above.
        if (!StringUtil.isEmpty(text)) {
          text = text.replace("\u200C", "");
          CopyPasteManager.getInstance().setContents(new StringSelection(text));

          return;
        }
      }
    }

    myOriginalHandler.execute(editor, caret, dataContext);
  }
}
