// Stand-in for the platform's SearchScope: where a search looks.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class SearchScope {
  public String getDisplayName() {
    return getClass().getSimpleName();
  }

  public abstract boolean contains(VirtualFile file);
}
