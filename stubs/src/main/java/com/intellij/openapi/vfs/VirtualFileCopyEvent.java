// Stand-in for the platform's VirtualFileCopyEvent: a file was made as a copy of another.
package com.intellij.openapi.vfs;

public class VirtualFileCopyEvent extends VirtualFileEvent {
  private final VirtualFile myOriginalFile;

  public VirtualFileCopyEvent(VirtualFile file, VirtualFile originalFile) {
    super(file);
    myOriginalFile = originalFile;
  }

  public VirtualFile getOriginalFile() {
    return myOriginalFile;
  }
}
