// Stand-in for the platform's PsiUtilCore: small PSI helpers.
package com.intellij.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import java.util.Collection;

public final class PsiUtilCore {
  private PsiUtilCore() {
  }

  public static IElementType getElementType(PsiElement element) {
    ASTNode node = element == null ? null : element.getNode();
    return node == null ? null : node.getElementType();
  }

  public static IElementType getElementType(ASTNode node) {
    return node == null ? null : node.getElementType();
  }

  public static PsiElement[] toPsiElementArray(Collection<? extends PsiElement> collection) {
    return collection.toArray(PsiElement.EMPTY_ARRAY);
  }

  /** The PSI of a file or folder: the file's PsiFile or the folder's PsiDirectory. */
  public static com.intellij.psi.PsiFileSystemItem findFileSystemItem(com.intellij.openapi.project.Project project, VirtualFile file) {
    if (file == null || !file.isValid()) return null;
    com.intellij.psi.PsiManager manager = com.intellij.psi.PsiManager.getInstance(project);
    return file.isDirectory() ? manager.findDirectory(file) : manager.findFile(file);
  }

  public static VirtualFile getVirtualFile(PsiElement element) {
    if (element == null) return null;
    if (element instanceof com.intellij.psi.PsiFileSystemItem item && !(element instanceof PsiFile)) return item.getVirtualFile();
    PsiFile file = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }

  /** The leaf at the offset, or the file itself where there is none (past the end). */
  /** The language of the leaf at the offset (at the end of the file, of the leaf before it); the file's where it has none. */
  public static com.intellij.lang.Language getLanguageAtOffset(PsiFile file, int offset) {
    PsiElement leaf = file.findElementAt(offset);
    if (leaf == null && offset > 0) leaf = file.findElementAt(offset - 1);
    return leaf != null ? leaf.getLanguage() : file.getLanguage();
  }

  /** The file of a template's own language (its view provider's base language), or the element's file where it is none. */
  public static PsiFile getTemplateLanguageFile(PsiElement element) {
    PsiFile file = element == null ? null : element.getContainingFile();
    if (file == null) return null;
    com.intellij.psi.FileViewProvider provider = file.getViewProvider();
    if (provider instanceof com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider) {
      PsiFile base = provider.getPsi(provider.getBaseLanguage());
      if (base != null) return base;
    }
    return file;
  }

  public static PsiElement getElementAtOffset(PsiFile file, int offset) {
    PsiElement element = file.findElementAt(offset);
    return element != null ? element : file;
  }
}
