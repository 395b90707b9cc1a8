// Stand-in for the platform's PsiBinaryFileImpl: a binary file as a PSI file with no text and no children, under the
// folder that holds it.
package com.intellij.psi.impl.file;

import com.intellij.lang.FileASTNode;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiBinaryFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.FakePsiElement;

/**
 * A binary file as a PSI file with no text and no tree: its name, type, validity and stamp come
 * from its virtual file, its parent is the directory of the containing folder, and two instances
 * are equal when they wrap the same virtual file.
 */
public class PsiBinaryFileImpl extends FakePsiElement implements PsiBinaryFile {
  private final PsiManager myManager;
  private final FileViewProvider myViewProvider;

  public PsiBinaryFileImpl(PsiManager manager, FileViewProvider viewProvider) {
    myManager = manager;
    myViewProvider = viewProvider;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myViewProvider.getVirtualFile();
  }

  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @Override
  public String getName() {
    return getVirtualFile().getName();
  }

  @Override
  public PsiElement setName(String name) {
    // Throws here, where the platform's class renames the file.
    throw new UnsupportedOperationException("Renaming binary files is not supported here");
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isValid() {
    return getVirtualFile().isValid();
  }

  @Override
  public boolean isPhysical() {
    return myViewProvider.isPhysical();
  }

  @Override
  public PsiFile getContainingFile() {
    return this;
  }

  @Override
  public PsiDirectory getContainingDirectory() {
    VirtualFile parent = getVirtualFile().getParent();
    return parent == null ? null : myManager.findDirectory(parent);
  }

  @Override
  public PsiDirectory getParent() {
    return getContainingDirectory();
  }

  @Override
  public TextRange getTextRange() {
    return TextRange.EMPTY_RANGE;
  }

  @Override
  public String getText() {
    return "";
  }

  @Override
  public long getModificationStamp() {
    return getVirtualFile().getModificationStamp();
  }

  @Override
  public PsiFile getOriginalFile() {
    return this;
  }

  @Override
  public FileType getFileType() {
    return getVirtualFile().getFileType();
  }

  @Override
  public PsiFile[] getPsiRoots() {
    return new PsiFile[]{this};
  }

  @Override
  public FileViewProvider getViewProvider() {
    return myViewProvider;
  }

  @Override
  public FileASTNode getNode() {
    return null;
  }

  @Override
  public void subtreeChanged() {
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    visitor.visitFile(this);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PsiBinaryFileImpl && ((PsiBinaryFileImpl)o).getVirtualFile().equals(getVirtualFile());
  }

  @Override
  public int hashCode() {
    return getVirtualFile().hashCode();
  }
}
