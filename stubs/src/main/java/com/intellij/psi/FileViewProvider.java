// Stand-in for the platform's FileViewProvider: the text of a file and the PSI files built from it.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Set;

public interface FileViewProvider extends UserDataHolder {
  PsiManager getManager();

  CharSequence getContents();

  VirtualFile getVirtualFile();

  Language getBaseLanguage();

  Set<Language> getLanguages();

  PsiFile getPsi(Language target);

  List<PsiFile> getAllFiles();

  boolean isPhysical();

  long getModificationStamp();

  PsiElement findElementAt(int offset);

  PsiElement findElementAt(int offset, Language language);

  FileType getFileType();
}
