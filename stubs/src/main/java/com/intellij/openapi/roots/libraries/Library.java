// Stand-in for the platform's Library: a named set of class and source roots (URLs) a module depends on.
package com.intellij.openapi.roots.libraries;

import java.util.List;

public interface Library {
  String getName();

  /** The URLs of the library's roots. */
  List<String> getRootUrls();

  /** The existing files of the library's roots (a library here keeps one list of roots for every kind). */
  default com.intellij.openapi.vfs.VirtualFile[] getFiles(com.intellij.openapi.roots.OrderRootType type) {
    List<com.intellij.openapi.vfs.VirtualFile> files = new java.util.ArrayList<>();
    for (String url : getRootUrls()) {
      com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.vfs.VirtualFileManager.getInstance().findFileByUrl(url);
      if (file != null) files.add(file);
    }
    return files.toArray(com.intellij.openapi.vfs.VirtualFile.EMPTY_ARRAY);
  }
}
