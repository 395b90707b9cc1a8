// Stand-in for the platform's VirtualFileEvent: a change to a file.
package com.intellij.openapi.vfs;

public class VirtualFileEvent {
  private final VirtualFile myFile;

  public VirtualFileEvent(VirtualFile file) {
    myFile = file;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public String getFileName() {
    return myFile.getName();
  }
}
