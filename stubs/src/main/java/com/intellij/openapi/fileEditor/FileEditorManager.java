// Stand-in for the platform's FileEditorManager: the project's open editors. The host shows no editor windows, so
// none is open and none opens.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManager {
  private static final FileEditorManager INSTANCE = new FileEditorManager();

  public static FileEditorManager getInstance(Project project) {
    return INSTANCE;
  }

  public Editor getSelectedTextEditor() {
    return null;
  }

  /** The selected text editor; with [lockFree] it may be asked from any thread. */
  public Editor getSelectedTextEditor(boolean lockFree) {
    return getSelectedTextEditor();
  }

  /** Opens the file in a text editor and returns the editor, or null when it cannot be opened (here: always). */
  public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    return null;
  }

  /** The files open in editors (none). */
  public VirtualFile[] getOpenFiles() {
    return VirtualFile.EMPTY_ARRAY;
  }

  /** Closes the file's editors (none are open). */
  public void closeFile(VirtualFile file) {
  }

  /** Opens the file in editors and returns them (none open: there are no editor windows). */
  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    return new FileEditor[0];
  }
}
