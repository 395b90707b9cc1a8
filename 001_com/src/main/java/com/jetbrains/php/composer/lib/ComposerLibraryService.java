/*
 * Keeps PHP include paths and module excluded folders in step with the packages installed under
 * the vendor directory that a Composer config file names. reloadComposerDirs reads the vendor and
 * bin paths from the config and resolves them next to it into the shared fields
 * myVendorRelativePath, myVendorDir and myBinDir. reloadLibraries, configContentChanged and
 * resetLibsIfNeeded snapshot those fields, refresh them, and call resetLibrariesAndExcludedPaths
 * when something differs. That method uses the old and new update-library flags to remove, change
 * or add packages. Each change becomes an IncludePathApplier and an ExcludedDirectoriesApplier,
 * which run inline in a headless environment and otherwise on the project's path executor.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ModuleAttachProcessor;
import com.intellij.serviceContainer.NonInjectable;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.config.PhpRuntimeConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLibraryService implements Disposable {
    @NonNls
    private static final String COMPOSER_VENDORS_SUBDIRECTORY_NAME = "composer";

    /**
     * Project whose include paths and module roots are changed; every public entry point returns
     * early once it is disposed.
     */
    protected final @NotNull Project myProject;
    /**
     * Composer config file; the vendor and bin paths are resolved against its parent directory.
     */
    protected @Nullable VirtualFile myConfig;
    /**
     * Vendor path exactly as read from the config, kept even when the directory does not resolve,
     * so it can be looked up again later.
     */
    private @Nullable String myVendorRelativePath;
    /**
     * Resolved vendor directory; null when it is not configured, not found yet, or found to no
     * longer exist.
     */
    private @Nullable VirtualFile myVendorDir;
    /**
     * Resolved bin directory; only looked up once the vendor directory resolved, and skipped when
     * packages are listed.
     */
    private @Nullable VirtualFile myBinDir;
    private final ComposerLibraryNotificationService myNotificationService;

    @NonInjectable
    ComposerLibraryService(@NotNull Project project, @Nullable VirtualFile config) {
        myProject = project;
        myConfig = config;
        myNotificationService = ComposerLibraryNotificationService.getInstance(project);
    }

    /**
     * Resolves and refreshes the vendor directory only when it is unresolved but a config and
     * relative path are known; otherwise it returns the cached value and does no refresh. The
     * result is cached even when it is null, so a later call tries again.
     */
    public @Nullable VirtualFile refreshVendorDir(boolean asynchronous, @Nullable Runnable postRefresh) {
        if (myVendorDir == null && myConfig != null && myVendorRelativePath != null) {
            VirtualFile vendorDir = findVendorDir();
            ComposerUtils.refreshVendorDirectory(vendorDir, asynchronous, postRefresh);
            myVendorDir = vendorDir;
        }
        return myVendorDir;
    }

    @Nullable
    VirtualFile findVendorDir() {
        return ComposerUtils.findVendorDir(myConfig, myVendorRelativePath);
    }

    /**
     * Checks on disk without touching the cached myVendorDir, by joining the config's parent path
     * with the relative path and asking LocalFileSystem for it; false when either is unknown or
     * the config has no parent.
     */
    public boolean vendorDirExists() {
        if (myConfig == null || myVendorRelativePath == null) {
            return false;
        }
        VirtualFile parentDir = myConfig.getParent();
        if (parentDir == null) {
            return false;
        }
        File parentJavaFile = new File(parentDir.getPath());
        File vendorJavaFile = new File(parentJavaFile, myVendorRelativePath);
        return LocalFileSystem.getInstance().findFileByPath(vendorJavaFile.getPath()) != null;
    }

    @RequiresReadLock
    @ApiStatus.Internal
    public void reloadLibraries(boolean finishInit,
                                Set<VirtualFile> oldPackagesToAdd,
                                boolean wasUpdateLibrary,
                                boolean updateLibrary) {
        ThreadingAssertions.softAssertReadAccess();
        if (myProject == null || myProject.isDisposed()) {
            return;
        }
        ApplicationManager.getApplication().assertReadAccessAllowed();

        // Snapshot before reloadMainFiles overwrites the fields, so old and new directories can be
        // compared and the old ones passed on.
        VirtualFile vendorDir = myVendorDir;
        VirtualFile binDir = myBinDir;
        reloadMainFiles();
        boolean vendorDirsChanged = !Objects.equals(vendorDir, myVendorDir) ||
                                    !Objects.equals(binDir, myBinDir);

        // Work is done only on first initialisation, a moved vendor or bin directory, a flip of
        // the update flag, or pending packages. For example, with finishInit false, unchanged
        // directories, equal flags and an empty set, nothing is applied.
        boolean applyChanges = finishInit || vendorDirsChanged ||
                               wasUpdateLibrary != updateLibrary ||
                               !oldPackagesToAdd.isEmpty();
        if (applyChanges) {
            resetLibrariesAndExcludedPaths(/* deletedFiles = */ null, oldPackagesToAdd, wasUpdateLibrary, updateLibrary, vendorDir, myVendorDir,
                                           binDir, myBinDir);
        }
    }

    /**
     * Uses the current directories as both old and new, so only deletedFiles can make the added
     * and removed sets differ.
     */
    void resetLibrariesAndExcludedPaths(Collection<VirtualFile> deletedFiles, Set<VirtualFile> oldPackagesToAdd, boolean oldUpdateStatus, boolean newUpdateStatus) {
        resetLibrariesAndExcludedPaths(deletedFiles, oldPackagesToAdd, oldUpdateStatus, newUpdateStatus, myVendorDir, myVendorDir, myBinDir, myBinDir);
    }

    private void resetLibrariesAndExcludedPaths(Collection<VirtualFile> deletedFiles, Set<VirtualFile> oldPackagesToAdd, boolean oldUpdateStatus, boolean newUpdateStatus,
                                                VirtualFile oldVendorDir, VirtualFile vendorDir, VirtualFile oldBinDir, VirtualFile binDir) {
        // Old true, new false removes every package of the old directories. Both true re-adds the
        // given old packages and applies the difference. Old false, new true adds packages. Both
        // false does nothing.
        if (oldUpdateStatus && !newUpdateStatus) {
            removeAllPackagesWithInfo(oldVendorDir, oldBinDir);
        }
        else if (oldUpdateStatus) {
            addOldPackages(oldPackagesToAdd);
            changePackages(deletedFiles, oldVendorDir, vendorDir, oldBinDir, binDir, false);
        }
        else if (newUpdateStatus) {
            changePackages(deletedFiles, oldVendorDir, vendorDir, oldBinDir, binDir, true);
        }
    }

    private void addOldPackages(Set<VirtualFile> add) {
        if (add.isEmpty()) {
            return;
        }

        changeIncludePaths(add, Collections.emptySet(), null, null);
        ComposerLogService.getInstance(myProject).report(PhpBundle.message("framework.composer.packages.were.moved.to.0.php.include.paths.popup"), ComposerLogMessageBuilder.Settings.PHP);
    }

    /**
     * Packages of the old directories become removal candidates, and those of the new directories
     * additions. Additions under a deleted file are dropped, and anything still present is kept
     * out of removal. For example, old {a/x, a/y}, new {a/x, a/y} and deleted {a/y} gives add
     * {a/x} and remove {a/y}.
     */
    private void changePackages(Collection<VirtualFile> deleted1, VirtualFile vendor1, VirtualFile vendor2, VirtualFile bin1, VirtualFile bin2, boolean added) {
        Set<VirtualFile> remove = new HashSet<>(getPackages(vendor1, bin1));
        Set<VirtualFile> add = new HashSet<>(getPackages(vendor2, bin2));

        if (deleted1 != null && !deleted1.isEmpty()) {
            List<VirtualFile> toRemove = ContainerUtil.filter(add, file -> {
                for (VirtualFile virtualFile : deleted1) {
                    if (VfsUtilCore.isAncestor(virtualFile, file, false)) {
                        return true;
                    }
                }
                return false;
            });
            toRemove.forEach(add::remove);
        }

        remove.removeAll(add);

        String notificationMessage = added ?
                                     PhpBundle.message("framework.composer.packages.were.added.0.php.include.paths.popup") :
                                     PhpBundle.message("framework.composer.packages.were.changed.0.php.include.paths.popup");

        IncludePathApplier includePathApplier = prepareIncludePathChanges(add, remove, deleted1, notificationMessage);

        // The module for excluded folders is found from the new vendor directory, then the first
        // deleted file, then the config, and finally the project's primary module; with none, only
        // include paths change.
        Module module = null;
        ProjectFileIndex fileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();
        if (myConfig != null && vendor2 != null && vendor2.isValid()) {
            module = fileIndex.getModuleForFile(vendor2);
        }
        if (module == null && myConfig != null && deleted1 != null && !deleted1.isEmpty()) {
            module = fileIndex.getModuleForFile(deleted1.iterator().next());
        }
        if (module == null && myConfig != null && myConfig.isValid()) {
            module = fileIndex.getModuleForFile(myConfig);
        }
        if (module == null) {
            module = ModuleAttachProcessor.getPrimaryModule(myProject);
        }
        String excludedFilesNotificationMessage = added ? PhpBundle.message("framework.composer.packages.were.added.0.excluded.folders.popup") :
                                                  PhpBundle.message("framework.composer.packages.were.changed.0.excluded.folders.popup");

        ExcludedDirectoriesApplier applier =
                module != null ? new ExcludedDirectoriesApplier(module, add, remove, deleted1, excludedFilesNotificationMessage) : null;

        // Both appliers run in one task, with include paths before excluded folders.
        executeInBackground(() -> {
            includePathApplier.run();
            if (applier != null) {
                applier.run();
            }
        });
    }

    /**
     * Drops every package of the given directories from include paths and un-excludes them. With
     * no packages it does nothing.
     */
    private void removeAllPackagesWithInfo(VirtualFile vendor, VirtualFile bin) {
        Collection<VirtualFile> files = getPackages(vendor, bin);
        if (files.isEmpty()) {
            return;
        }

        String notificationMessage = PhpBundle.message("framework.composer.packages.were.removed.0.php.include.paths.popup");
        changeIncludePaths(Collections.emptyList(), files, null, notificationMessage);

        Module module = null;
        if (myConfig != null && vendor != null) {
            module = ProjectRootManager.getInstance(myProject).getFileIndex()
                    .getModuleForFile(vendor);
        }
        // Outside unit-test mode, a vendor directory with no module means excluded folders are
        // left untouched.
        if (module == null && ApplicationManager.getApplication().isUnitTestMode()) {
            module = ModuleAttachProcessor.getPrimaryModule(myProject);
        }

        if (module != null) {
            changeExcludedFolders(module, Collections.emptyList(), files, Collections.emptySet(),
                                  PhpBundle.message("framework.composer.packages.were.removed.0.excluded.folders.popup"));
        }
    }

    private void changeIncludePaths(final Collection<VirtualFile> add, final Collection<VirtualFile> remove, final @Nullable Collection<VirtualFile> deleted, final String notificationMessage) {
        IncludePathApplier applier = prepareIncludePathChanges(add, remove, deleted, notificationMessage);
        executeInBackground(applier);
    }

    /**
     * When something is being added and the vendor tree holds jetbrains/phpstorm-stubs that is not
     * the project's default stubs path, that directory is filtered out of the additions and
     * appended to the removals. The caller's remove collection is copied, not changed.
     */
    private @NotNull IncludePathApplier prepareIncludePathChanges(final Collection<VirtualFile> add, Collection<VirtualFile> remove, final @Nullable Collection<VirtualFile> deleted, final String notificationMessage) {
        Collection<VirtualFile> toAdd = add;
        Collection<VirtualFile> toRemove = remove;
        if (!add.isEmpty()) {
            final VirtualFile stubsDir = getStubsFileFromComposer();
            if (stubsDir != null && !isConfiguredAsCustomStubsForPS(stubsDir)) {
                toAdd = ContainerUtil.filter(add, file -> !stubsDir.equals(file));

                final List<VirtualFile> newRemoveList = new ArrayList<>(remove);
                newRemoveList.add(stubsDir);
                toRemove = newRemoveList;
            }
        }
        return new IncludePathApplier(myProject, toAdd, toRemove, deleted, notificationMessage);
    }

    private void executeInBackground(Runnable runnable) {
        // A headless environment runs the change synchronously on the calling thread instead of
        // queueing it.
        if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
            runnable.run();
        } else {
            myProject.getService(MainComposerLibraryService.class).getPathExecutor().execute(runnable);
        }
    }

    /**
     * True only when the runtime's default stubs path is set and resolves to exactly this
     * directory.
     */
    private boolean isConfiguredAsCustomStubsForPS(@NotNull VirtualFile stubsFile) {
        PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);
        String defaultStubsPath = runtimeConfiguration.getDefaultStubsPath();
        if (StringUtil.isEmpty(defaultStubsPath)) {
            return false;
        }
        final VirtualFile defaultStubs = LocalFileSystem.getInstance().findFileByPath(defaultStubsPath);
        return stubsFile.equals(defaultStubs);
    }

    @Nullable
    VirtualFile getStubsFileFromComposer() {
        if (myVendorDir == null) {
            return null;
        }
        final VirtualFile jetBrains = myVendorDir.findChild("jetbrains");
        if (jetBrains != null && jetBrains.isDirectory()) {
            return jetBrains.findChild("phpstorm-stubs");
        }

        return null;
    }

    /**
     * Lists packages as vendor/composer itself plus every directory two levels down, skipping
     * plain files and the bin directory. For example, children composer, acme/lib and bin, with
     * bin as the bin directory, give {composer, acme/lib}.
     */
    private static Collection<VirtualFile> getPackages(final @Nullable VirtualFile vendor, @Nullable VirtualFile bin) {
        Collection<VirtualFile> files = new ArrayList<>();
        if (vendor != null && vendor.exists()) {
            for (VirtualFile file : vendor.getChildren()) {
                if (file.isDirectory() && !file.equals(bin)) {
                    if (COMPOSER_VENDORS_SUBDIRECTORY_NAME.equals(file.getName())) {
                        files.add(file);
                    }
                    else {
                        for (VirtualFile subFile : file.getChildren()) {
                            if (subFile.isDirectory()) {
                                files.add(subFile);
                            }
                        }
                    }
                }
            }
        }
        return files;
    }

    /**
     * Overridable hook through which reloadLibraries and resetLibsIfNeeded refresh state; here it
     * only reloads the Composer directories.
     */
    protected void reloadMainFiles() {
        reloadComposerDirs();
    }

    private void reloadComposerDirs() {
        // Cleared first, so every early return below leaves all three fields null.
        myVendorRelativePath = null;
        myVendorDir = null;
        myBinDir = null;

        VirtualFile root = myConfig;
        // A missing config, or a config that is a directory, leaves the fields cleared.
        if (root == null || !root.exists() || root.isDirectory()) {
            return;
        }

        Pair<String, String> info = ComposerConfigUtils.getVendorAndBinDirs(root);
        if (info == null) {
            return;
        }
        String vendorDirPath = info.getFirst();
        if (vendorDirPath != null && !StringUtil.isEmpty(vendorDirPath)) {
            myVendorRelativePath = vendorDirPath;
            myVendorDir = findVendorDir();
        }

        String binDirPath = info.getSecond();
        // The bin path is resolved relative to the config's parent, and only when the vendor
        // directory resolved.
        if (myVendorDir != null && binDirPath != null) {
            myBinDir = VfsUtil.findRelativeFile(root.getParent(), binDirPath);
        }
    }

    private void changeExcludedFolders(Module module, Collection<VirtualFile> add, Collection<VirtualFile> remove,
                                       Collection<VirtualFile> deleted, String notificationMessage) {
        ExcludedDirectoriesApplier applier = new ExcludedDirectoriesApplier(module, add, remove, deleted, notificationMessage);
        executeInBackground(applier);
    }

    @Override
    public void dispose() {
        // Cancels the notification service's pending requests when this service is disposed.
        myNotificationService.cancelAllRequests();
    }

    /**
     * Reacts to an edited config by re-reading the directories. Passing the same update flag as
     * old and new means a change of directories is applied as a package difference when updating
     * is on, and ignored when it is off.
     */
    void configContentChanged() {
        if (myProject == null || myProject.isDisposed()) {
            return;
        }

        VirtualFile existingVendor = myVendorDir;
        VirtualFile existingBin = myBinDir;
        reloadComposerDirs();
        boolean dirsChanged = !Objects.equals(existingVendor, myVendorDir) ||
                              !Objects.equals(existingBin, myBinDir);
        if (dirsChanged) {
            boolean isUpdate = ComposerDataService.getInstance(myProject).isUpdateLibrary();
            resetLibrariesAndExcludedPaths(null, Collections.emptySet(), isUpdate, isUpdate, existingVendor, myVendorDir,
                                           existingBin, myBinDir);
        }
    }

    /**
     * Reacts to a file event by re-resolving state and re-applying packages when the directory
     * affects the vendor tree. An invalid config triggers a reload first, and an unresolved vendor
     * directory is looked up again from the stored relative path.
     */
    void resetLibsIfNeeded(VirtualFile file, boolean deleted) {
        if (myProject == null || myProject.isDisposed() || myConfig == null) {
            return;
        }

        if (!myConfig.isValid()) {
            reloadMainFiles();
            if (myConfig == null) {
                return;
            }
        }

        if (myVendorDir == null) {
            if (!StringUtil.isEmpty(myVendorRelativePath)) {
                VirtualFile configParent = myConfig.getParent();
                myVendorDir = VfsUtil.findRelativeFile(configParent, myVendorRelativePath);
            }
            if (myVendorDir == null) {
                return;
            }
        }

        // Only directories can be packages, so file events end here.
        if (!file.isDirectory()) {
            return;
        }

        VirtualFile parent = file.getParent();
        if (parent == null) {
            return;
        }
        // Matches vendor/x (for example composer or a namespace), vendor/x/y (a package) and
        // vendor itself; deeper paths inside packages are ignored.
        if (myVendorDir.equals(parent)
            || myVendorDir.equals(parent.getParent())//composer folder or package itself to add
            || myVendorDir.equals(file) //in case file == vendor
        ) {
            // Drops cached directories that no longer exist, so the next reset lists no packages
            // from them.
            if (!myVendorDir.exists()) {
                myVendorDir = null;
            }
            if (myBinDir != null && !myBinDir.exists()) {
                myBinDir = null;
            }

            // A deleted directory is passed on so its packages are left out of the additions and
            // its exclusions removed.
            Collection<VirtualFile> deleted2 = deleted ? Collections.singleton(file) : Collections.emptyList();

            boolean isUpdate = ComposerDataService.getInstance(myProject).isUpdateLibrary();
            resetLibrariesAndExcludedPaths(deleted2, Collections.emptySet(), isUpdate, isUpdate);
        }
    }

    /**
     * True for vendor/composer and for any directory two levels under vendor. For example,
     * vendor/acme/lib gives true, while vendor/acme gives false.
     */
    public boolean isRootToAdd(VirtualFile file) {
        if (file == null || myVendorDir == null) {
            return false;
        }
        VirtualFile parent = file.getParent();
        if (COMPOSER_VENDORS_SUBDIRECTORY_NAME.equals(file.getName()) && myVendorDir.equals(parent)) {
            return true;
        }
        return parent != null && myVendorDir.equals(parent.getParent());
    }

    /**
     * Requires both the project-wide update-library setting and a resolved vendor directory.
     */
    public boolean isUpdatingLibrary() {
        return ComposerDataService.getInstance(myProject).isUpdateLibrary() && myVendorDir != null;
    }

    @ApiStatus.Internal
    public VirtualFile getConfig() {
        return myConfig;
    }

    @ApiStatus.Internal
    public VirtualFile getVendorDir() {
        return myVendorDir;
    }
}
