// Stand-in for the platform's OpenFileHyperlinkInfo: a console link to a line (0-based) of a file. The host has no editor window, so
// following it opens nothing.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.NotNull;

public class OpenFileHyperlinkInfo implements HyperlinkInfo {
  private final Project myProject;
  private final VirtualFile myFile;
  private final int myLine;

  public OpenFileHyperlinkInfo(@NotNull Project project, @NotNull VirtualFile file, int line) {
    myProject = project;
    myFile = file;
    myLine = line;
  }

  /** A link to the descriptor's file, at the line of its offset. */
  public OpenFileHyperlinkInfo(@NotNull com.intellij.openapi.fileEditor.OpenFileDescriptor descriptor) {
    this(descriptor.getProject(), descriptor.getFile(), descriptor.getOffset() <= 0 ? 0
         : com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(descriptor.getFile()).getLineNumber(descriptor.getOffset()));
  }

  @NotNull
  public VirtualFile getVirtualFile() {
    return myFile;
  }

  public int getLine() {
    return myLine;
  }

  @Override
  public void navigate(@NotNull Project project) {
  }
}
