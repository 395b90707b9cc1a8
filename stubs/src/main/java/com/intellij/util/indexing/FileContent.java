// Stand-in for the platform's FileContent: a file handed to the indexers, with its text and PSI.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

public interface FileContent {
  VirtualFile getFile();

  String getFileName();

  FileType getFileType();

  Project getProject();

  CharSequence getContentAsText();

  byte[] getContent();

  PsiFile getPsiFile();
}
