// Stand-in for the platform's EditorActionHandler: what an editor action (Enter, Copy …) does in an editor at a caret.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
  /** Runs the action; caret null means at the editor's caret. */
  public final void execute(Editor editor, Caret caret, DataContext dataContext) {
    doExecute(editor, caret, dataContext);
  }

  protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
  }

  public boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
    return true;
  }
}
