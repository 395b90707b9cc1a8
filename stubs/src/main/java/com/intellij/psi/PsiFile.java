// Stand-in for the platform's PsiFile: the PSI of a file, the root of its tree.
package com.intellij.psi;

import com.intellij.lang.FileASTNode;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiFileSystemItem {
  PsiFile[] EMPTY_ARRAY = new PsiFile[0];

  @Override
  VirtualFile getVirtualFile();

  PsiDirectory getContainingDirectory();

  @Override
  PsiDirectory getParent();

  long getModificationStamp();

  PsiFile getOriginalFile();

  FileType getFileType();

  PsiFile[] getPsiRoots();

  FileViewProvider getViewProvider();

  @Override
  FileASTNode getNode();

  void subtreeChanged();

  /** The element a file is injected into; a file of its own (not a fragment of another) has none. */
  @Override
  default PsiElement getContext() {
    return null;
  }

  /** The element type of the file's tree root. */
  default com.intellij.psi.tree.IElementType getFileElementType() {
    return getNode().getElementType();
  }

  default com.intellij.openapi.editor.Document getFileDocument() {
    return PsiDocumentManager.getInstance(getProject()).getDocument(this);
  }
}
