// Stand-in for the platform's PsiDirectoryImpl: a folder of a project as a PSI element, with its files and subfolders.
package com.intellij.psi.impl.file;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.FakePsiElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder as a PSI element over a virtual file: children come from asking the manager about each
 * virtual child, subfolders before files, and instances that wrap the same virtual file are equal.
 */
public class PsiDirectoryImpl extends FakePsiElement implements PsiDirectory {
  private final PsiManager myManager;
  private final VirtualFile myFile;

  public PsiDirectoryImpl(PsiManager manager, VirtualFile file) {
    myManager = manager;
    myFile = file;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myFile;
  }

  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @Override
  public String getName() {
    return myFile.getName();
  }

  @Override
  public PsiElement setName(String name) {
    // Throws here, where the platform's class renames the folder.
    throw new UnsupportedOperationException("Renaming folders is not supported here");
  }

  @Override
  public boolean isDirectory() {
    return true;
  }

  @Override
  public boolean isValid() {
    return myFile.isValid();
  }

  @Override
  public boolean isPhysical() {
    // Always true here; the platform's class says false for a folder on a non-physical file
    // system.
    return true;
  }

  @Override
  public PsiFile getContainingFile() {
    return null;
  }

  @Override
  public PsiDirectory getParent() {
    return getParentDirectory();
  }

  @Override
  public PsiDirectory getParentDirectory() {
    VirtualFile parent = myFile.getParent();
    return parent == null ? null : myManager.findDirectory(parent);
  }

  @Override
  public PsiElement[] getChildren() {
    List<PsiElement> children = new ArrayList<>(List.of(getSubdirectories()));
    children.addAll(List.of(getFiles()));
    return children.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiDirectory[] getSubdirectories() {
    List<PsiDirectory> result = new ArrayList<>();
    for (VirtualFile child : myFile.getChildren()) {
      if (child.isDirectory()) result.add(myManager.findDirectory(child));
    }
    return result.toArray(PsiDirectory.EMPTY_ARRAY);
  }

  @Override
  public PsiFile[] getFiles() {
    List<PsiFile> result = new ArrayList<>();
    for (VirtualFile child : myFile.getChildren()) {
      PsiFile file = child.isDirectory() ? null : myManager.findFile(child);
      if (file != null) result.add(file);
    }
    return result.toArray(PsiFile.EMPTY_ARRAY);
  }

  @Override
  public PsiDirectory findSubdirectory(String name) {
    VirtualFile child = myFile.findChild(name);
    return child != null && child.isDirectory() ? myManager.findDirectory(child) : null;
  }

  /** Adds a file made in memory to the folder: it is written to disk under its name, and the folder's file is returned. */
  @Override
  public PsiElement add(PsiElement element) {
    if (!(element instanceof PsiFile file)) throw new com.intellij.util.IncorrectOperationException("Only a file can be added to a folder");
    return copyFileFrom(file.getName(), file);
  }

  @Override
  public PsiFile findFile(String name) {
    VirtualFile child = myFile.findChild(name);
    return child != null && !child.isDirectory() ? myManager.findFile(child) : null;
  }

  /** The same folder: the platform keeps one element a folder, this host makes one each time it is asked. */
  @Override
  public boolean isEquivalentTo(PsiElement another) {
    return equals(another);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PsiDirectoryImpl && ((PsiDirectoryImpl)o).myFile.equals(myFile);
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }

  @Override
  public String toString() {
    return "PsiDirectory:" + myFile.getPath();
  }
}
