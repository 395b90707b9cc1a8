/*
 * Lets rename handle a phar file from the local file system. An element qualifies only if it is a
 * PsiFile whose virtual file PharFileSystem.getRootByLocal maps to an archive root. References are
 * then searched against that root's PsiDirectory rather than against the file itself.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PharRenamePsiElementProcessor extends RenamePsiElementProcessor {
  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    return getPharFileFromLocal(element) != null;
  }

  private static @Nullable VirtualFile getPharFileFromLocal(@NotNull PsiElement element) {
    if (!(element instanceof PsiFile)) {
      return null;
    }
    VirtualFile virtualFile = ((PsiFile)element).getVirtualFile();
    if (virtualFile == null) {
      return null;
    }
    return PharFileSystem.getInstance().getRootByLocal(virtualFile);
  }

  @Override
  public @NotNull Collection<PsiReference> findReferences(@NotNull PsiElement element,
                                                          @NotNull SearchScope searchScope,
                                                          boolean searchInCommentsAndStrings) {

    final VirtualFile pharFile = getPharFileFromLocal(element);
    // The root is derived again here, and an empty list is returned when the element does not
    // qualify.
    if (pharFile == null) {
      return Collections.emptyList();
    }
    final PsiDirectory pharDirectory = element.getManager().findDirectory(pharFile);
    // If the archive root has no PsiDirectory there is nothing to search, so no references are
    // reported.
    if (pharDirectory == null) {
      return Collections.emptyList();
    }
    return ReferencesSearch.search(pharDirectory, searchScope).findAll();
  }
}
