/*
 * Applies excluded-folder changes to one module's content entries as a Runnable. It takes a
 * modifiable model in a read action and excludes the given package roots under a matching content
 * entry. It then un-excludes the back-to-project roots and removes any exclusion at or under a
 * deleted file. The model is committed in a write action, followed by a notification, only when
 * something changed. It is disposed in the finally block unless already disposed, which covers the
 * no-change and exception paths.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ExcludedDirectoriesApplier implements Runnable {
    /**
     * Module whose content entries are edited; roots owned by other modules are not excluded.
     */
    private final @NotNull Module myModule;
    /**
     * Roots to add as excluded folders.
     */
    private final @NotNull Collection<VirtualFile> myExclude;
    /**
     * Roots whose exact exclusion is removed from every content entry.
     */
    private final @NotNull Collection<VirtualFile> myBackToProject;
    /**
     * Files whose own exclusion, and any exclusion beneath them, is removed; null or empty skips
     * this step.
     */
    private final @Nullable Collection<VirtualFile> myDeletedFiles;
    /**
     * Popup text sent after a commit; null commits silently.
     */
    private final @Nullable String myNotificationMessage;

    ExcludedDirectoriesApplier(@NotNull Module module,
                               @NotNull Collection<VirtualFile> exclude,
                               @NotNull Collection<VirtualFile> backToProject,
                               @Nullable Collection<VirtualFile> deletedFiles,
                               @Nullable String notificationMessage) {
        myModule = module;
        myExclude = exclude;
        myBackToProject = backToProject;
        myDeletedFiles = deletedFiles;
        myNotificationMessage = notificationMessage;
    }

    @Override
    public void run() {
        ModifiableRootModel modelFork = ReadAction.compute(() -> ModuleRootManager.getInstance(myModule).getModifiableModel());
        try {
            boolean modified = applyChanges(modelFork);
            if (modified) {
                WriteAction.runAndWait(modelFork::commit);
                if (myNotificationMessage != null) {
                    ComposerLibraryNotificationService.getInstance(myModule.getProject()).notifyWithPopupAndLinks(
                            myNotificationMessage, ComposerLogMessageBuilder.Settings.DIRECTORIES);
                }
            }
        }
        finally {
            if (!modelFork.isDisposed()) {
                modelFork.dispose();
            }
        }
    }

    /**
     * Waits for smart mode and checks in a read action that the file index assigns the root to
     * this module.
     */
    private boolean isInModule(@NotNull VirtualFile root) {
        return DumbService.getInstance(myModule.getProject()).runReadActionInSmartMode(() -> {
            final ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(myModule.getProject()).getFileIndex();
            return myModule.equals(projectFileIndex.getModuleForFile(root));
        });
    }

    /**
     * Returns whether any entry changed, which decides whether run commits. A module without
     * content entries is left unchanged.
     */
    private boolean applyChanges(ModifiableRootModel modelFork) {
        ContentEntry[] contentEntries = modelFork.getContentEntries();
        if (contentEntries.length == 0) {
            return false;
        }
        boolean modified = false;
        for (final VirtualFile root : myExclude) {
            if (!isInModule(root)) {
                continue;
            }
            String url = root.getUrl();
            String path = VfsUtilCore.urlToPath(url);

            // Matching compares local paths, so a root is excluded under the first entry whose
            // path contains it. An entry that already lists the root is skipped, and the search
            // goes on to later entries.
            for (final ContentEntry contentEntry : contentEntries) {
                String contentRoot = contentEntry.getUrl();
                contentRoot = VfsUtilCore.urlToPath(contentRoot);
                if (FileUtil.isAncestor(contentRoot, path, false)) {
                    final VirtualFile[] fileEntries = contentEntry.getExcludeFolderFiles();
                    boolean alreadyExcluded = false;
                    for (VirtualFile fileEntry : fileEntries) {
                        if (fileEntry.equals(root)) {
                            alreadyExcluded = true;
                            break;
                        }
                    }
                    if (alreadyExcluded) {
                        continue;
                    }
                    contentEntry.addExcludeFolder(url, true);
                    modified = true;
                    break;
                }
            }
        }

        // Each back-to-project root is un-excluded from every entry that lists it, not just the
        // first.
        for (final VirtualFile root : myBackToProject) {
            for (final ContentEntry contentEntry : contentEntries) {
                if (contentEntry.removeExcludeFolder(root.getUrl())) {
                    modified = true;
                }
            }
        }

        if (myDeletedFiles != null && !myDeletedFiles.isEmpty()) {
            for (final VirtualFile root : myDeletedFiles) {
                String rootUrl = root.getUrl();
                for (ContentEntry contentEntry : contentEntries) {
                    final List<String> urls = contentEntry.getExcludeFolderUrls();
                    for (String url : urls) {
                        // Removes exclusions equal to or below a deleted root, since their folders
                        // went with it.
                        if (VfsUtilCore.isEqualOrAncestor(rootUrl, url)) {
                            if (contentEntry.removeExcludeFolder(url)) {
                                modified = true;
                            }
                        }
                    }
                }
            }
        }
        return modified;
    }
}
