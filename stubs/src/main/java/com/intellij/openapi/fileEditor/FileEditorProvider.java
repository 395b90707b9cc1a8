// Stand-in for the platform's FileEditorProvider: makes the editors of the files it accepts.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public interface FileEditorProvider {
  boolean accept(@NotNull Project project, @NotNull VirtualFile file);

  default boolean acceptRequiresReadAction() {
    return true;
  }

  @NotNull
  FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file);

  @NotNull
  String getEditorTypeId();

  @NotNull
  FileEditorPolicy getPolicy();
}
