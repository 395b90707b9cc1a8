// Stand-in for the platform's FileViewProvider: the text of a file and the PSI files built from it.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Set;

public interface FileViewProvider extends UserDataHolder {
  /** A provider of the same text over a copy of the file. */
  FileViewProvider clone();

  PsiManager getManager();

  CharSequence getContents();

  VirtualFile getVirtualFile();

  Language getBaseLanguage();

  Set<Language> getLanguages();

  PsiFile getPsi(Language target);

  /** The document of the provider's main file (its text as edited), null when there is no file. */
  default com.intellij.openapi.editor.Document getDocument() {
    PsiFile file = getPsi(getBaseLanguage());
    return file == null ? null : PsiDocumentManager.getInstance(getManager().getProject()).getDocument(file);
  }

  List<PsiFile> getAllFiles();

  boolean isPhysical();

  long getModificationStamp();

  PsiElement findElementAt(int offset);

  PsiElement findElementAt(int offset, Language language);

  FileType getFileType();
}
