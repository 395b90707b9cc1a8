// Stand-in for the platform's EditorWindow: one window of editor tabs, whose tabs may be pinned.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.HashSet;
import java.util.Set;

public class EditorWindow {
  private final Set<VirtualFile> myPinnedFiles = new HashSet<>();

  public void setFilePinned(VirtualFile file, boolean pinned) {
    if (pinned) myPinnedFiles.add(file);
    else myPinnedFiles.remove(file);
  }
}
