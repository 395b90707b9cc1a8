// Stand-in for the platform's FileInfoManager: the lookup item completion shows for a file or folder.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.PsiFileSystemItem;

public final class FileInfoManager {
  private FileInfoManager() {
  }

  public static Object getFileLookupItem(PsiFileSystemItem item) {
    return LookupElementBuilder.create(item, item.getName());
  }
}
