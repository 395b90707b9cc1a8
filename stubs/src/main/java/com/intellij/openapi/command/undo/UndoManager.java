// Stand-in for the platform's UndoManager: the project's stack of undoable actions reported by the code.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

import java.util.ArrayDeque;
import java.util.Deque;

@Service(Service.Level.PROJECT)
public final class UndoManager {
  private final Deque<UndoableAction> myUndoStack = new ArrayDeque<>();

  public UndoManager(Project project) {
  }

  public static UndoManager getInstance(Project project) {
    return project.getService(UndoManager.class);
  }

  public void undoableActionPerformed(UndoableAction action) {
    myUndoStack.push(action);
  }

  /** Undoes the last action reported (the editor's document changes are not recorded by this host). */
  public void undo(FileEditor editor) {
    UndoableAction action = myUndoStack.poll();
    if (action != null) action.undo();
  }
}
