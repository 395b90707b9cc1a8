// Stand-in for the platform's PsiDirectory: a folder as a PSI element.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiDirectory extends PsiFileSystemItem {
  PsiDirectory[] EMPTY_ARRAY = new PsiDirectory[0];

  @Override
  VirtualFile getVirtualFile();

  PsiDirectory getParentDirectory();

  PsiDirectory[] getSubdirectories();

  PsiFile[] getFiles();

  PsiDirectory findSubdirectory(String name);

  PsiFile findFile(String name);
}
