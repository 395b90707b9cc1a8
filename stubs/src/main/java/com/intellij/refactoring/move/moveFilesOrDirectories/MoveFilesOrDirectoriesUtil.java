// Stand-in for the platform's MoveFilesOrDirectoriesUtil: moves a file to another folder.
package com.intellij.refactoring.move.moveFilesOrDirectories;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MoveFilesOrDirectoriesUtil {
  private MoveFilesOrDirectoriesUtil() {
  }

  /** Moves the file into the folder (on disk, with the changes its document holds; the file and its PSI stay the same objects); fails when the folder already has a file of that name. */
  public static void doMoveFile(PsiFile file, PsiDirectory newDirectory) throws IncorrectOperationException {
    if (newDirectory.findFile(file.getName()) != null) {
      throw new IncorrectOperationException("A file named " + file.getName() + " already exists in " + newDirectory.getName());
    }
    PsiDocumentManager documents = PsiDocumentManager.getInstance(file.getProject());
    Document document = documents.getDocument(file);
    documents.commitDocument(document);
    try {
      file.getVirtualFile().move(MoveFilesOrDirectoriesUtil.class, newDirectory.getVirtualFile());
      Files.writeString(Path.of(file.getVirtualFile().getPath()), document.getText());
    }
    catch (IOException e) {
      throw new IncorrectOperationException(e.getMessage(), e);
    }
  }
}
