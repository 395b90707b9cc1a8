/*
 * Project-level composer library service that tracks the main composer.json named by
 * ComposerConfigManager and starts or stops a file listener as that config appears or disappears.
 * Changes to the config path or library status reported by ComposerDataService trigger a library
 * reload. dispose stops the file listener and unregisters the config listener before the
 * superclass cleans up. The service also owns a one-thread executor that it hands out through
 * getPathExecutor.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MainComposerLibraryService extends ComposerLibraryService {
  @Nullable private final ComposerFileListener myComposerFileListener;
  @Nullable private final ComposerConfigListener myComposerConfigListener;
  /**
   * The bound of 1 makes submitted tasks run one at a time; passing this service as parent
   * disposable ties the executor to the service's lifetime.
   */
  private final ExecutorService myPathExecutor =
    AppExecutorUtil.createBoundedApplicationPoolExecutor("Composer Path", AppExecutorUtil.getAppExecutorService(), 1, this);

  private MainComposerLibraryService(@NotNull final Project project) {
    super(project, null);
    myComposerFileListener = new ComposerFileListener(myProject, this);

    myComposerConfigListener = new ComposerConfigListener() {
      @Override
      public void configPathOrLibraryStatusChanged(boolean prevUseLibrary, boolean newUseLibrary) {
        // The previous and new library flags are forwarded, with false and an empty set for the
        // other arguments.
        reloadLibraries(false, Collections.emptySet(), prevUseLibrary, newUseLibrary);
      }
    };
    ComposerDataService.getInstance(myProject).addConfigListener(myComposerConfigListener);
  }

  @Override
  protected void reloadMainFiles() {
    // The old value is kept so that the listener can be toggled by comparing it with the new one
    // after the reload.
    final VirtualFile prevConfig = myConfig;
    // Cleared first so that an empty path, or a path whose file isn't found, leaves no config.
    myConfig = null;

    String configPath = ComposerConfigManager.getInstance(myProject).getMainConfigPath();

    if (!StringUtil.isEmpty(configPath)) {
      // Refreshing before the lookup lets a composer.json created outside the IDE be found.
      myConfig = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    }

    // The superclass reload runs with the new config already set.
    super.reloadMainFiles();

    // The listener is toggled only when the state changes between no config and some config;
    // moving from one existing file to another leaves it running.
    if (prevConfig != null && myConfig == null) {
      if (myComposerFileListener != null) {
        myComposerFileListener.stop();
      }
    }
    else if (prevConfig == null && myConfig != null) {
      if (myComposerFileListener != null) {
        myComposerFileListener.start();
      }
    }
  }

  @Override
  public void dispose() {
    if (myComposerFileListener != null) {
      myComposerFileListener.stop();
    }
    if (myComposerConfigListener != null) {
      ComposerDataService.getInstance(myProject).removeConfigListener(myComposerConfigListener);
    }
    super.dispose();
  }

  ExecutorService getPathExecutor() {
    return myPathExecutor;
  }
}
