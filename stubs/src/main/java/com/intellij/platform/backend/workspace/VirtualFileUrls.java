// Stand-in for the platform's VirtualFileUrls facade: the virtual file a workspace-model URL names, if it exists.
package com.intellij.platform.backend.workspace;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;

public final class VirtualFileUrls {
  private VirtualFileUrls() {
  }

  public static VirtualFile getVirtualFile(VirtualFileUrl url) {
    return url == null ? null : VirtualFileManager.getInstance().findFileByUrl(url.getUrl());
  }
}
