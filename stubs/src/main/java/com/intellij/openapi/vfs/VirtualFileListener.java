// Stand-in for the platform's VirtualFileListener: told of changes to files (see LocalFileSystem.addVirtualFileListener).
package com.intellij.openapi.vfs;

public interface VirtualFileListener {
  default void contentsChanged(VirtualFileEvent event) {
  }

  default void fileCreated(VirtualFileEvent event) {
  }

  default void fileDeleted(VirtualFileEvent event) {
  }

  default void propertyChanged(VirtualFilePropertyEvent event) {
  }

  default void fileMoved(VirtualFileMoveEvent event) {
  }

  default void fileCopied(VirtualFileCopyEvent event) {
  }
}
