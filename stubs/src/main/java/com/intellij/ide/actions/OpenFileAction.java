// Stand-in for the platform's OpenFileAction: opens a file by path in an editor of the project (the host shows
// no editor windows, so the file editor manager opens none).
package com.intellij.ide.actions;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class OpenFileAction {
  private OpenFileAction() {
  }

  public static void openFile(String filePath, Project project) {
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(filePath);
    if (file != null) FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file), true);
  }
}
