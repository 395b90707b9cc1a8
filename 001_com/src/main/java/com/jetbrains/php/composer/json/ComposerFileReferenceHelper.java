/*
 * Hooks composer.json into path-reference resolution. isMine claims only files named exactly
 * composer.json, and getContexts resolves paths against the file's own file-system item.
 * registerFixes offers a create-directory quick fix for path references inside composer.json that
 * cannot be resolved.
 */
package com.jetbrains.php.composer.json;

import com.intellij.codeInsight.daemon.quickFix.CreateDirectoryPathFix;
import com.intellij.codeInsight.daemon.quickFix.FileReferenceQuickFixProvider;
import com.intellij.codeInsight.daemon.quickFix.NewFileLocation;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ComposerFileReferenceHelper extends FileReferenceHelper {
  @Override
  public @NotNull List<? extends @NotNull LocalQuickFix> registerFixes(@NotNull FileReference reference) {
    // References outside composer.json get no fixes from this helper.
    if (!PhpComposerJsonUtils.insideComposerJson(reference.getElement())) {
      return Collections.emptyList();
    }

    List<LocalQuickFix> quickFixes = new ArrayList<>();
    NewFileLocation location = FileReferenceQuickFixProvider.getNewFileLocation(reference, reference.getFileNameToCreate(), true);
    // When no location can be derived for the missing path, the list stays empty and no fix is
    // offered.
    if (location != null) {
      quickFixes.add(new CreateDirectoryPathFix(reference.getElement(), location));
    }
    return quickFixes;
  }

  @Override
  public @NotNull Collection<PsiFileSystemItem> getContexts(@NotNull Project project, @NotNull VirtualFile file) {
    final PsiFileSystemItem psiFileSystemItem = getPsiFileSystemItem(project, file);
    // A null item, for example when no PSI exists for the file, yields an empty collection, so
    // there is no context to resolve against.
    return psiFileSystemItem == null ? Collections.emptyList() : Collections.singleton(psiFileSystemItem);
  }

  @Override
  public boolean isMine(@NotNull Project project, @NotNull VirtualFile file) {
    // The match is exact and case-sensitive, so "Composer.json" or composer.lock is not claimed.
    return file.getName().equals("composer.json");
  }
}
