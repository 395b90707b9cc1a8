// Stand-in for the platform's PsiFileSystemItem: a file or folder as a PSI element.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFileSystemItem extends PsiNamedElement, NavigatablePsiElement {
  @Override
  String getName();

  boolean isDirectory();

  VirtualFile getVirtualFile();
}
