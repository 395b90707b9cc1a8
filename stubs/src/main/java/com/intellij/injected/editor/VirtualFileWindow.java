// Stand-in for the platform's VirtualFileWindow: the file of a piece of text injected into another file.
package com.intellij.injected.editor;

import com.intellij.openapi.vfs.VirtualFile;

public interface VirtualFileWindow {
  /** The file the text is injected into. */
  VirtualFile getDelegate();
}
