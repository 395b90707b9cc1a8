/*
 * Watches the local file system for changes to the project's Composer configs and their lock
 * files, and forwards each change to the listeners registered for the affected config. One
 * listener handles config edits and deletions and maps newly created composer.lock files to their
 * config; the other reacts only to lock files already in the config-to-lock map. Both are
 * registered with LocalFileSystem only while the project has at least one config, tracked through
 * myIsActive, and the lock listener is also dropped on its own once the map empties. The map is
 * filled after the project opens, and sync or config-path changes re-check registration and tell
 * listeners the config was initialized.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbAwareRunnable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.util.containers.BidirectionalMap;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.json.ComposerInstallNotifier;
import com.jetbrains.php.composer.lib.ComposerLibraryStartupActivityKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerConfigFileChangesTracker implements Disposable {
  private final VirtualFileListener myComposerJsonListener;
  private final VirtualFileListener myComposerLockListener;
  /**
   * Whether both listeners are currently registered; compareAndSet on it makes each add or remove
   * happen once, even if updateFileListeners is reached from several callbacks at the same time.
   */
  private final AtomicBoolean myIsActive = new AtomicBoolean(false);
  // True while the lock listener is removed because no lock is mapped, though myIsActive is still true.
  private final AtomicBoolean myIsLockListenerDropped = new AtomicBoolean(false);
  // composer.json config -> its composer.lock file
  private final BidirectionalMap<VirtualFile, VirtualFile> myComposerLocks = new BidirectionalMap<>();

  public ComposerConfigFileChangesTracker(@NotNull Project project) {
    myComposerJsonListener = new VirtualFileListener() {
      @Override
      public void contentsChanged(@NotNull VirtualFileEvent event) {
        // Passing the file itself as newConfig keeps handleChange from re-checking listener
        // registration, since an edit does not change the set of configs.
        handleChange(event, event.getFile());
      }

      @Override
      public void fileCreated(@NotNull VirtualFileEvent event) {
        // Only a lock not yet in the map is handled here, with its owning config looked up from
        // the lock file; a lock that is already mapped is reported by the lock listener's own
        // callbacks.
        if (event.getFileName().equals("composer.lock") && !myComposerLocks.containsValue(event.getFile())) {
          var config = ComposerConfigManager.getInstance(project).getConfig(event.getFile());
          if (config != null) {
            myComposerLocks.put(config, event.getFile());
            // The lock listener is added back only if it had been dropped for an empty map, and
            // the flag flip makes that happen once.
            if (myIsLockListenerDropped.compareAndSet(true, false)) {
              LocalFileSystem.getInstance().addVirtualFileListener(myComposerLockListener);
            }
          }
          // Listeners are notified even when no config was found, in which case a null context is
          // passed to getConfigListeners.
          getConfigListeners(project, config).forEach(l -> l.composerLockChanged(false));
        }
      }

      @Override
      public void fileDeleted(@NotNull VirtualFileEvent event) {
        // A null newConfig marks a deletion, so handleChange re-checks whether any config remains
        // and removes both listeners if none does.
        handleChange(event, null);
      }

      private void handleChange(@NotNull VirtualFileEvent event, @Nullable VirtualFile newConfig) {
        // The listener receives events for every local file, so anything that is not a known
        // Composer config is ignored here.
        if (ComposerConfigManager.getInstance(project).getAllConfigs().contains(event.getFile())) {
          if (newConfig == null) {
            updateFileListeners(project);
          }
          getConfigListeners(project, event.getFile()).forEach(ComposerConfigFileListener::composerJsonChanged);
        }
      }
    };

    myComposerLockListener = new VirtualFileListener() {
      @Override
      public void fileDeleted(@NotNull VirtualFileEvent event) {
        // A lock shared by several configs yields all of them; null means the deleted file is not
        // a mapped lock.
        var configs = myComposerLocks.getKeysByValue(event.getFile());
        if (configs == null) return;
        for (var config : configs) {
          getConfigListeners(project, config).forEach(l -> l.composerLockChanged(false));
          myComposerLocks.remove(config);
          // Once no lock is mapped the lock listener is dropped; it is added back when a new lock
          // is mapped to a config.
          if (myComposerLocks.isEmpty() && myIsLockListenerDropped.compareAndSet(false, true)) {
            LocalFileSystem.getInstance().removeVirtualFileListener(myComposerLockListener);
          }
        }
      }

      @Override
      public void contentsChanged(@NotNull VirtualFileEvent event) {
        var configs = myComposerLocks.getKeysByValue(event.getFile());
        if (configs == null) return;
        for (var config : configs) {
          getConfigListeners(project, config).forEach(l -> l.composerLockChanged(false));
        }
      }

      @Override
      public void fileCreated(@NotNull VirtualFileEvent event) {
        var configs = myComposerLocks.getKeysByValue(event.getFile());
        if (configs == null) return;
        for (var config : configs) {
          getConfigListeners(project, config).forEach(l -> l.composerLockChanged(false));
        }
      }
    };

    ComposerDataService dataService = ComposerDataService.getInstance(project);
    // Once Composer data synchronization switches to SYNCHRONIZE, registration is re-checked and
    // every package-related listener reloads its data through composerConfigInitialized.
    dataService.addSynchronizationInitListener(newSyncState -> {
      if (newSyncState == ComposerDataService.SynchronizationState.SYNCHRONIZE) {
        updateFileListeners(project);
        for (ComposerConfigFileListener listener : getAllConfigListeners(project)) {
          listener.composerConfigInitialized();
        }
      }
    });
    dataService.addConfigListener(new ComposerConfigListener() {
      @Override
      public void configPathChanged(@Nullable String oldPath, @Nullable String newPath, boolean isWellConfigured) {
        // The new path is turned into a file only to notify that config's listeners; registration
        // is updated afterwards in every case, including when the path was cleared.
        VirtualFile newConfig = newPath != null ? LocalFileSystem.getInstance().findFileByPath(newPath) : null;
        if (newConfig != null) {
          for (ComposerConfigFileListener listener : getConfigListeners(project, newConfig)) {
            listener.composerConfigInitialized();
          }
        }
        updateFileListeners(project);
      }
    });

    // The task is dumb-aware and may run while indexes are not ready, which is why listeners are
    // told composerLockChanged(true).
    StartupManager.getInstance(project).runAfterOpened((DumbAwareRunnable)() -> {
      initComposerLocks(project);
      for (VirtualFile config : ComposerConfigManager.getInstance(project).getAllConfigs()) {
        myComposerLocks.put(config, ComposerConfigUtils.findLockFile(config));
        for (ComposerConfigFileListener listener : getConfigListeners(project, config)) {
          listener.composerLockChanged(true);
        }
      }
      // Registers both listeners if any config exists; if they are already active this does
      // nothing.
      updateFileListeners(project);
    });
  }

  /**
   * The first call that sees configs adds both listeners and clears the dropped flag, and the
   * first call that sees none removes both. Example: with one config and myIsActive false, both
   * listeners are added; a second call with the same configs does nothing because
   * compareAndSet(false, true) fails.
   */
  private void updateFileListeners(@NotNull Project project) {
    List<VirtualFile> allConfigs = ComposerConfigManager.getInstance(project).getAllConfigs();
    if (!allConfigs.isEmpty() && myIsActive.compareAndSet(false, true)) {
      myIsLockListenerDropped.set(false);
      LocalFileSystem.getInstance().addVirtualFileListener(myComposerJsonListener);
      LocalFileSystem.getInstance().addVirtualFileListener(myComposerLockListener);
    }
    else if (allConfigs.isEmpty() && myIsActive.compareAndSet(true, false)) {
      LocalFileSystem.getInstance().removeVirtualFileListener(myComposerJsonListener);
      LocalFileSystem.getInstance().removeVirtualFileListener(myComposerLockListener);
    }
  }

  private void initComposerLocks(@NotNull Project project) {
    for (VirtualFile config : ComposerConfigManager.getInstance(project).getAllConfigs()) {
      myComposerLocks.put(config, ComposerConfigUtils.findLockFile(config));
    }
  }

  /**
   * Resolving listeners runs inside a read action; a null context is passed through unchanged.
   */
  private static Collection<ComposerConfigFileListener> getConfigListeners(@NotNull Project project, @Nullable VirtualFile context) {
    return ReadAction.compute(() -> ComposerLibraryStartupActivityKt.getConfigListeners(project, context));
  }

  /**
   * Collects every installed-packages and available-versions service plus the install notifier,
   * skipping nulls; a closed project yields an empty list.
   */
  private static Collection<ComposerConfigFileListener> getAllConfigListeners(@NotNull Project project) {
    List<ComposerConfigFileListener> result = new ArrayList<>();
    ReadAction.run(() -> {
      if (project.isOpen()) {
        ContainerUtil.addAllNotNull(result, ComposerInstalledPackagesService.getAllInstances(project));
        ContainerUtil.addAllNotNull(result, ComposerAvailablePackageVersionsService.getAllInstances(project));
        ContainerUtil.addIfNotNull(result, ComposerInstallNotifier.getInstance(project));
      }
    });
    return result;
  }

  @Override
  public void dispose() {
    // Both listeners are removed whatever myIsActive says, so disposal does not depend on which of
    // them are currently registered.
    LocalFileSystem.getInstance().removeVirtualFileListener(myComposerLockListener);
    LocalFileSystem.getInstance().removeVirtualFileListener(myComposerJsonListener);
  }

  public static ComposerConfigFileChangesTracker getInstance(@NotNull Project project) {
      return project.getService(ComposerConfigFileChangesTracker.class);
    }
}
