/*
 * Offers go-to-related items for a file: it asks every RelatedToPhpFilesContributor extension
 * which files relate to the PHP files behind the current element's file. isAvailable gates the
 * work on any language view of that file being PHP or a kind of PHP. fillRelatedFiles gathers the
 * contributions into one set, which becomes the item list.
 */
package com.jetbrains.php.navigation;

import com.intellij.lang.Language;
import com.intellij.navigation.GotoRelatedItem;
import com.intellij.navigation.GotoRelatedProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpGotoRelatedProvider extends GotoRelatedProvider {

  @Override
  public @NotNull List<? extends GotoRelatedItem> getItems(@NotNull PsiElement context) {
    PsiFile containingFile = context.getContainingFile();

    if (containingFile != null && isAvailable(containingFile)) {
      // A set, so a file reported by several contributors, or for several views, appears only
      // once.
      Set<PsiFile> files = new HashSet<>();
      fillRelatedFiles(containingFile, files);

      return GotoRelatedItem.createItems(files);
    }
    else {
      return Collections.emptyList();
    }
  }

  private static void fillRelatedFiles(@NotNull PsiFile containingFile, @NotNull Set<PsiFile> files) {
    for (PsiFile psiFile : containingFile.getViewProvider().getAllFiles()) {
      // Only PhpFile views reach the contributors, even though isAvailable also accepts languages
      // that are merely a kind of PHP.
      if (psiFile instanceof PhpFile) {

        for (RelatedToPhpFilesContributor contributor : RelatedToPhpFilesContributor.EP_NAME.getExtensions()) {
          contributor.fillRelatedFiles((PhpFile)psiFile, files);
        }
      }
    }
  }

  private static boolean isAvailable(@NotNull PsiFile psiFile) {
    for (PsiFile file : psiFile.getViewProvider().getAllFiles()) {
      if (file.getLanguage().isKindOf(PhpLanguage.INSTANCE)) {
        return true;
      }
    }

    return false;
  }
}
