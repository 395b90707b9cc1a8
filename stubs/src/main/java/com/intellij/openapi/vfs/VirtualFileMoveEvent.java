// Stand-in for the platform's VirtualFileMoveEvent: a file moved from one folder to another.
package com.intellij.openapi.vfs;

public class VirtualFileMoveEvent extends VirtualFileEvent {
  private final VirtualFile myOldParent;

  public VirtualFileMoveEvent(VirtualFile file, VirtualFile oldParent) {
    super(file);
    myOldParent = oldParent;
  }

  public VirtualFile getOldParent() {
    return myOldParent;
  }
}
