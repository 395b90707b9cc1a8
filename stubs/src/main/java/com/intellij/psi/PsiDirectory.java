// Stand-in for the platform's PsiDirectory: a folder as a PSI element.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiDirectory extends PsiFileSystemItem {
  PsiDirectory[] EMPTY_ARRAY = new PsiDirectory[0];

  @Override
  VirtualFile getVirtualFile();

  PsiDirectory getParentDirectory();

  /** The folder that holds this one (its parent directory). */
  @Override
  PsiDirectory getParent();

  PsiDirectory[] getSubdirectories();

  PsiFile[] getFiles();

  PsiDirectory findSubdirectory(String name);

  PsiFile findFile(String name);

  /** Makes the folder of that name in this one (on disk, for a folder of the local file system) and returns it. */
  default PsiDirectory createSubdirectory(String name) throws com.intellij.util.IncorrectOperationException {
    VirtualFile file = getVirtualFile();
    // Only folders of the local file system are accepted here; the platform makes the folder
    // through its virtual file system.
    if (file == null || !file.isInLocalFileSystem()) throw new com.intellij.util.IncorrectOperationException("Cannot create a folder in " + file);
    java.nio.file.Path path = file.toNioPath().resolve(name);
    try {
      java.nio.file.Files.createDirectory(path);
    }
    catch (java.io.IOException e) {
      throw new com.intellij.util.IncorrectOperationException(e.getMessage());
    }
    VirtualFile created = com.intellij.openapi.vfs.LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString());
    PsiDirectory directory = created != null ? getManager().findDirectory(created) : null;
    if (directory == null) throw new com.intellij.util.IncorrectOperationException("Cannot find the created folder " + path);
    return directory;
  }

  /** Makes a file of that name in this folder (on disk) with the text of the original and returns it. */
  default PsiFile copyFileFrom(String newName, PsiFile originalFile) throws com.intellij.util.IncorrectOperationException {
    VirtualFile folder = getVirtualFile();
    if (folder == null || !folder.isInLocalFileSystem()) throw new com.intellij.util.IncorrectOperationException("Cannot create a file in " + folder);
    java.nio.file.Path path = folder.toNioPath().resolve(newName);
    com.intellij.openapi.editor.Document document = PsiDocumentManager.getInstance(getProject()).getDocument(originalFile);
    try {
      java.nio.file.Files.writeString(path, document != null ? document.getText() : originalFile.getText());
    }
    catch (java.io.IOException e) {
      throw new com.intellij.util.IncorrectOperationException(e.getMessage());
    }
    VirtualFile created = com.intellij.openapi.vfs.LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString());
    PsiFile file = created != null ? getManager().findFile(created) : null;
    if (file == null) throw new com.intellij.util.IncorrectOperationException("Cannot find the created file " + path);
    return file;
  }
}
