// Stand-in for the platform's BasicUndoableAction: an undoable change tied to the files it touches.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class BasicUndoableAction implements UndoableAction {
  /**
   * The files are dropped here; the platform keeps them as the action's affected documents.
   */
  protected BasicUndoableAction(VirtualFile... files) {
  }
}
