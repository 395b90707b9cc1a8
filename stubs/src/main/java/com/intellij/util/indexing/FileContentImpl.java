// Stand-in for the platform's FileContentImpl: the content of a file of a project, read once, its PSI made on demand.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class FileContentImpl implements FileContent {
  private final VirtualFile myFile;
  private final Project myProject;
  private final byte[] myContent;
  private PsiFile myPsiFile;

  public FileContentImpl(VirtualFile file, Project project) {
    myFile = file;
    myProject = project;
    try {
      myContent = file.contentsToByteArray();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public VirtualFile getFile() {
    return myFile;
  }

  @Override
  public String getFileName() {
    return myFile.getName();
  }

  @Override
  public FileType getFileType() {
    return myFile.getFileType();
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public CharSequence getContentAsText() {
    // Always decodes as UTF-8 in this stub, whereas the platform decodes with the file's own
    // charset.
    return new String(myContent, StandardCharsets.UTF_8);
  }

  @Override
  public byte[] getContent() {
    return myContent;
  }

  @Override
  public PsiFile getPsiFile() {
    if (myPsiFile == null) myPsiFile = PsiManager.getInstance(myProject).findFile(myFile);
    return myPsiFile;
  }

  /** A PSI file of that type parsed from the text, apart from the project's PSI of the file. */
  public static PsiFile createFileFromText(Project project, CharSequence text, FileType fileType, VirtualFile file, String fileName) {
    return com.intellij.psi.PsiFileFactory.getInstance(project).createFileFromText(fileName, fileType, text);
  }
}
