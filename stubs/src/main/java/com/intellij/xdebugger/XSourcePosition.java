// Stand-in for the platform's XSourcePosition: a line (0-based) and offset in a file.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public interface XSourcePosition {
  int getLine();

  int getOffset();

  @NotNull
  VirtualFile getFile();
}
