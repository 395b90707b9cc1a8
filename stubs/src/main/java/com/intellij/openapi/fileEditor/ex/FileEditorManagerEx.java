// Stand-in for the platform's FileEditorManagerEx: the editor manager with its editor windows; the host shows no editor
// windows, so there is no current one.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.project.Project;

public class FileEditorManagerEx extends FileEditorManager {
  private static final FileEditorManagerEx INSTANCE = new FileEditorManagerEx();

  public static FileEditorManagerEx getInstanceEx(Project project) {
    // One instance for every project, unlike the platform's per-project manager; its getProject
    // gives null.
    return INSTANCE;
  }

  public EditorWindow getCurrentWindow() {
    return null;
  }
}
