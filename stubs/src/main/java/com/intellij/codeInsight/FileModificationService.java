// Stand-in for the platform's FileModificationService: makes files ready to be changed; a file can be changed when it
// and its virtual file are writable.
package com.intellij.codeInsight;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collection;

public final class FileModificationService {
  private static final FileModificationService INSTANCE = new FileModificationService();

  public static FileModificationService getInstance() {
    return INSTANCE;
  }

  public boolean prepareFileForWrite(PsiFile file) {
    // This stub only checks; the platform first asks to make read-only files writable.
    if (file == null || !file.isWritable()) return false;
    VirtualFile virtualFile = file.getVirtualFile();
    return virtualFile == null || virtualFile.isWritable();
  }

  public boolean preparePsiElementForWrite(PsiElement element) {
    return element != null && prepareFileForWrite(element.getContainingFile());
  }

  public boolean preparePsiElementsForWrite(Collection<? extends PsiElement> elements) {
    for (PsiElement element : elements) {
      if (!preparePsiElementForWrite(element)) return false;
    }
    return true;
  }
}
