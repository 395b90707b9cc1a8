// Stand-in for the platform's ManagingFS: the roots of the local file systems (the root folders of this machine).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ManagingFS {
  private static final ManagingFS INSTANCE = new ManagingFS();

  public static ManagingFS getInstance() {
    return INSTANCE;
  }

  public VirtualFile[] getLocalRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    File[] fileRoots = File.listRoots();
    if (fileRoots != null) {
      for (File root : fileRoots) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(root);
        if (file != null) roots.add(file);
      }
    }
    return roots.toArray(new VirtualFile[0]);
  }
}
