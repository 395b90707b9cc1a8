/*
 * Rewrites the project's PHP include path by filtering its current entries and appending new ones,
 * packaged as a Runnable so a caller can schedule it. run() reads the path list from
 * PhpIncludePathManager and drops entries whose file is in the remove set. It also drops entries
 * that no longer resolve but lie under a deleted root, then appends add-set files not already
 * listed. The list is written back, logged and optionally announced only when something changed.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.config.library.PhpIncludePathManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class IncludePathApplier implements Runnable {

  private final Project myProject;
  private final Collection<VirtualFile> myFilesToAdd;
  private final Collection<VirtualFile> myFilesToRemove;
  @Nullable
  private final Set<VirtualFile> myDeletedFilesToRemove;
  @Nullable
  private final String myNotificationMessage;

  private static final Logger LOG = Logger.getInstance(IncludePathApplier.class);

  IncludePathApplier(@NotNull Project project,
                     @NotNull Collection<VirtualFile> filesToAdd,
                     @NotNull Collection<VirtualFile> filesToRemove,
                     @Nullable Collection<VirtualFile> deletedFilesToRemove,
                     @Nullable String notificationMessage) {
    myProject = project;
    myFilesToAdd = filesToAdd;
    myFilesToRemove = filesToRemove;
    // A null argument becomes an empty set, so no entry is matched against deleted roots;
    // otherwise the entries are copied, which also drops duplicates.
    myDeletedFilesToRemove = deletedFilesToRemove == null ? Collections.emptySet() : new HashSet<>(deletedFilesToRemove);
    myNotificationMessage = notificationMessage;
  }

  @Override
  public void run() {
    PhpIncludePathManager facade = PhpIncludePathManager.getInstance(myProject);

    List<String> paths = facade.getIncludePath();

    LocalFileSystem fileSystem = LocalFileSystem.getInstance();
    List<String> newPaths = new ArrayList<>();
    boolean changed = false;

    PATHS:
    for (String path : paths) {
      VirtualFile file = fileSystem.findFileByPath(path);
      if (file != null && myFilesToRemove.contains(file)) {
        changed = true;
        continue;
      }

      // Only entries that no longer resolve are matched here, by path string: a deleted root
      // /p/vendor/a drops the entry /p/vendor/a/src, since isEqualOrAncestor compares paths rather
      // than files.
      if (file == null && myDeletedFilesToRemove != null && !myDeletedFilesToRemove.isEmpty()) {
        for (VirtualFile deletedFileToRemove : myDeletedFilesToRemove) {
          if (VfsUtilCore.isEqualOrAncestor(deletedFileToRemove.getPath(), path)) {
            changed = true;
            continue PATHS;
          }
        }
      }

      if (file != null) {
        // Removing an already listed file from the add set keeps it from being appended twice;
        // this alters the caller's collection, so it must support remove.
        myFilesToAdd.remove(file);
      }
      newPaths.add(path);
    }

    // Whatever is left in the add set goes after all kept entries, in the collection's iteration
    // order.
    if (!myFilesToAdd.isEmpty()) {
      changed = true;
      for (VirtualFile file : myFilesToAdd) {
        newPaths.add(file.getPath());
      }
    }

    // Without a change there is no write, no log line and no notification.
    if (changed) {
      LOG.info("Updated composer include paths. Add " + myFilesToAdd + ",\nremove " + myFilesToRemove + ",\ndeleted files " + myDeletedFilesToRemove);
      facade.setIncludePath(newPaths);

      if (myNotificationMessage != null) {
        ComposerLibraryNotificationService notificationService = ComposerLibraryNotificationService.getInstance(myProject);
        notificationService.notifyWithPopupAndLinks(myNotificationMessage, ComposerLogMessageBuilder.Settings.PHP);
      }
    }
  }
}
