/*
 * Keeps the project's Composer config clients in step with the composer.json files that
 * ComposerConfigManager tracks. Content edits (through a local file-system listener), config path
 * changes and the move to SYNCHRONIZE state all lead to doInform, the first two by way of
 * handleChange; startup also goes through handleChange. handleChange registers or removes the file
 * listener, and doInform parses the JSON and passes it to every wrapped client after bringing the
 * library service up to date. When the PSR client reports changed data, the module's source
 * folders under the config's directory are first removed on the EDT. The PSR and test-framework
 * clients are then reset before informing.
 */
package com.jetbrains.php.composer.configData;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointListener;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.PathUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresEdt;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerSettingSyncConfigClient;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.lib.ComposerLibraryService;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.roots.PhpPsrComposerConfig;
import com.jetbrains.php.testFramework.PhpTestFrameworkComposerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerJsonConfigService implements Disposable {

  private static final Logger LOG = Logger.getInstance(ComposerJsonConfigService.class);

  private final ComposerDataService myService;
  @NotNull private final Project myProject;
  /**
   * Tracks whether myVirtualFileListener is registered with LocalFileSystem; compareAndSet in
   * handleChange lets only one caller flip it, so the listener is not added or removed twice.
   */
  private final AtomicReference<Boolean> myIsListenToFileChanges = new AtomicReference<>(false);
  /**
   * Holds one ComposerConfigListener wrapper per client. Entries are added at construction and
   * when an extension loads, and removed when it unloads.
   */
  private final List<ComposerConfigListener<?>> myClients = Collections.synchronizedList(new ArrayList<>());
  private final VirtualFileListener myVirtualFileListener;

  public static ComposerJsonConfigService getInstance(final Project project) {
    return project.getService(ComposerJsonConfigService.class);
  }

  public ComposerJsonConfigService(@NotNull final Project project) {
    myService = ComposerDataService.getInstance(project);
    myProject = project;
    for (final ComposerConfigClient<?> client : ComposerConfigClient.EP_NAME.getExtensions()) {
      addClient(client);
    }

    myVirtualFileListener = new VirtualFileListener() {

      @Override
      public void contentsChanged(@NotNull final VirtualFileEvent event) {
        final VirtualFile newFile = event.getFile();
        if (!isConfiguredConfig(newFile)) {
          return;
        }

        // Cleaning first removes source folders under this config's directory and resets the PSR
        // and test-framework clients before the new content is broadcast; without a PSR change the
        // clients are informed directly.
        if (wasPsrUpdated(newFile, newFile)) {
          cleanRootsAndRun(project, newFile.getPath(), myService, () -> handleChange(newFile, newFile, false));
        }
        else {
          handleChange(newFile, newFile, false);
        }
      }
    };

    // Entering SYNCHRONIZE clears every module source folder (configPath null), then re-informs
    // each tracked config with initialized set to true.
    myService.addSynchronizationInitListener(newSyncState -> {
      if (newSyncState == ComposerDataService.SynchronizationState.SYNCHRONIZE) {
        cleanAllRootsAndRun(project, myService, () -> {
          for (final VirtualFile config : ComposerConfigManager.getInstance(myProject).getAllConfigs()) {
            doInform(config, config, true);
          }
        });
      }
    });

    myService.addConfigListener(new com.jetbrains.php.composer.ComposerConfigListener() {

      @Override
      public void configPathChanged(@Nullable final String oldPath, @Nullable final String newPath, final boolean isWellConfigured) {
        // Empty or null paths become null files, and findFileByPath also gives null for a path
        // that does not exist, so either file may be null below.
        final VirtualFile newFile = StringUtil.isEmpty(newPath) ? null : LocalFileSystem.getInstance().findFileByPath(newPath);
        final VirtualFile oldFile = StringUtil.isEmpty(oldPath) ? null : LocalFileSystem.getInstance().findFileByPath(oldPath);
        // Cleaning is keyed on the old path, so folders that came from the previous config
        // location are the ones removed.
        if (oldPath != null && wasPsrUpdated(newFile, oldFile)) {
          cleanRootsAndRun(project, oldPath, myService, () -> handleChange(newFile, oldFile, false));
        }
        else {
          handleChange(newFile, oldFile, false);
        }
      }
    });
    ComposerConfigClient.EP_NAME.addExtensionPointListener(new ExtensionPointListener<ComposerConfigClient<?>>() {
      @Override
      public void extensionAdded(@NotNull ComposerConfigClient<?> extension, @NotNull PluginDescriptor pluginDescriptor) {
        addClient(extension);
      }

      @Override
      public void extensionRemoved(@NotNull ComposerConfigClient<?> extension, @NotNull PluginDescriptor pluginDescriptor) {
        // Drops every wrapper built on the unloaded extension; passing this ties the listener's
        // lifetime to the service's disposal.
        myClients.removeIf(listener -> listener.usesConfigClient(extension));
      }
    }, this);

    // After project init, sync is offered or started only when the config is well configured but
    // sync was never initialized; then each config is informed, with initialized true only in a
    // headless environment.
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(() -> {
      if (myService.isConfigWellConfigured() && myService.getSynchronizationState() == ComposerDataService.SynchronizationState.NOT_INITIALIZED) {
        ComposerSettingSyncConfigClient.initOrSuggestSync(myProject);
      }
      for (final VirtualFile config : ComposerConfigManager.getInstance(myProject).getAllConfigs()) {
        handleChange(config, config, ApplicationManager.getApplication().isHeadlessEnvironment());
      }
    });
  }

  /**
   * Builds the module's modifiable model in a non-blocking smart-mode read action, coalesced by
   * config path (or the main config path when null) so repeated requests for one config collapse.
   * The model is null when no module is found or it has no content entries; the EDT step then
   * skips root edits but still resets clients.
   */
  private void cleanRootsAndRun(@NotNull final Project project,
                                @Nullable final String configPath,
                                @NotNull final Disposable parentDisposable,
                                @NotNull final Runnable runAfter) {
    ReadAction
      .nonBlocking(() -> {
        final Module module = getModule(project, configPath);
        if (module != null && ModuleRootManager.getInstance(module).getContentEntries().length > 0) {
          return ModuleRootManager.getInstance(module).getModifiableModel();
        }
        return null;
      })
      .inSmartMode(project)
      .expireWith(parentDisposable)
      .coalesceBy(configPath != null ? configPath : ComposerConfigManager.getInstance(project).getMainConfigPath(), parentDisposable)
      .finishOnUiThread(ModalityState.nonModal(), modifiableModel -> cleanRootsAndRun(modifiableModel, configPath, runAfter))
      .submit(AppExecutorUtil.getAppExecutorService());
  }

  /**
   * Only the PhpPsrComposerConfig client decides; false if it is absent, newConfig is null or its
   * JSON can't be read. The new JSON is compared against oldConfig, or newConfig itself when there
   * is no old file.
   */
  private boolean wasPsrUpdated(@Nullable final VirtualFile newConfig, @Nullable final VirtualFile oldConfig) {
    final ComposerConfigListener<?> psrConfigClient = ContainerUtil.find(
      myClients, listener -> listener.getClient() instanceof PhpPsrComposerConfig);
    if (psrConfigClient == null) {
      return false;
    }
    final JsonElement fileElement = getElement(newConfig);
    if (fileElement == null || newConfig == null) {
      return false;
    }
    return psrConfigClient.wasUpdated(fileElement, oldConfig != null ? oldConfig : newConfig, myProject);
  }

  @RequiresEdt
  private void cleanRootsAndRun(@Nullable final ModifiableRootModel modifiableModel,
                                @Nullable final String configPath,
                                @NotNull final Runnable runAfter) {
    // Root model edits and commit must happen on the EDT; the commit is wrapped in a write action.
    ThreadingAssertions.assertEventDispatchThread();
    if (modifiableModel != null) {
      for (final ContentEntry entry : modifiableModel.getContentEntries()) {
        // A null configPath means all roots: every source folder of every content entry is
        // cleared.
        if (configPath == null) {
          entry.clearSourceFolders();
        }
        else {
          for (final SourceFolder folder : entry.getSourceFolders()) {
            // Example: for /p/a/composer.json the prefix is /p/a/, so /p/a/src is removed but
            // /p/ab/src is kept; the trailing slash stops matches on sibling directories.
            if (VirtualFileManager.extractPath(folder.getUrl())
              .startsWith(PathUtil.getParentPath(configPath) + '/')) {
              entry.removeSourceFolder(folder);
            }
          }
        }
      }
      WriteAction.run(() -> modifiableModel.commit());
    }

    // Unit tests run the reset and follow-up inline so results are visible at once; otherwise they
    // move to a pooled thread, off the EDT.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      resetClientsAndRun(configPath, runAfter);
    }
    else {
      ApplicationManager.getApplication().executeOnPooledThread(() -> resetClientsAndRun(configPath, runAfter));
    }
  }

  /**
   * Only PSR and test-framework clients are reset, then runAfter does the informing.
   */
  private void resetClientsAndRun(@Nullable final String configPath, @NotNull final Runnable runAfter) {
    for (final ComposerConfigListener<?> client : myClients) {
      if (client.isClientInstanceOf(PhpPsrComposerConfig.class, PhpTestFrameworkComposerConfig.class)) {
        client.reset(configPath);
      }
    }
    runAfter.run();
  }

  /**
   * With no path, falls back to the module holding the main config, or to the sole module when the
   * project has exactly one; otherwise null. A path is resolved through PhpPsrComposerConfig.
   */
  @Nullable
  private static Module getModule(@NotNull Project project, @Nullable String configPath) {
    if (configPath == null) {
      final VirtualFile mainConfig = ComposerConfigManager.getInstance(project).getMainConfig();
      if (mainConfig != null) {
        return ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(mainConfig);
      }
      final Module[] modules = ModuleManager.getInstance(project).getModules();
      return modules.length == 1 ? modules[0] : null;
    }
    return PhpPsrComposerConfig.getModule(project, configPath);
  }

  private void cleanAllRootsAndRun(@NotNull final Project project, @NotNull final Disposable parentDisposable, @NotNull final Runnable runAfter) {
    cleanRootsAndRun(project, null, parentDisposable, runAfter);
  }

  private boolean isConfiguredConfig(final VirtualFile newConfig) {
    // A file counts only if ComposerConfigManager currently lists it; null is never a configured
    // config.
    return newConfig != null && ComposerConfigManager.getInstance(myProject).getAllConfigs().contains(newConfig);
  }

  /**
   * Binding T here keeps the wrapper's type parameter equal to the client's.
   */
  private <T> void addClient(final ComposerConfigClient<T> client) {
    final ComposerConfigListener<T> listener = new ComposerConfigListener<>(client);
    myClients.add(listener);
  }

  private void handleChange(@Nullable final VirtualFile newConfig, @Nullable final VirtualFile oldConfig, boolean initialized) {
    // unset file listener if no configs are left
    final List<VirtualFile> allConfigs = ComposerConfigManager.getInstance(myProject).getAllConfigs();
    if (allConfigs.isEmpty() && myIsListenToFileChanges.compareAndSet(true, false)) {
      LocalFileSystem.getInstance().removeVirtualFileListener(myVirtualFileListener);
    }
    else if (myIsListenToFileChanges.compareAndSet(false, true)) {
      LocalFileSystem.getInstance().addVirtualFileListener(myVirtualFileListener);
    }

    // The old file is preferred as the config identity so a moved or deleted config is reported
    // under its earlier file, while newConfig still supplies the content (null when it is gone).
    final VirtualFile config = oldConfig != null ? oldConfig : newConfig;
    if (config == null) {
      return;
    }
    doInform(newConfig, config, initialized);
  }

  private void doInform(@Nullable final VirtualFile newConfig,
                        @NotNull final VirtualFile config,
                        boolean initialized) {
    // Parsing and informing run inside this runnable so they happen on the Composer executor
    // rather than the caller's thread outside unit tests.
    final Runnable inform = () -> {
      final JsonElement fileElement = getElement(newConfig);
      if (LOG.isTraceEnabled()) {
        LOG.trace("inform() with initialized " + initialized + "\nfileElement " + (fileElement == null ? "<null>" : fileElement.toString()));
      }
      // The library service is brought up to date before clients receive the new content.
      ensureComposerLibraryServiceUpdated(config);
      for (final ComposerConfigListener<?> client : myClients) {
        client.inform(fileElement, config, myProject, initialized);
      }
    };

    if (ApplicationManager.getApplication().isUnitTestMode()) {
      inform.run();
    }
    else {
      ComposerUtils.COMPOSER_CONFIG_EXECUTOR.execute(inform);
    }
  }

  private void ensureComposerLibraryServiceUpdated(@NotNull final VirtualFile config) {
    // Runs synchronously inside a read action and stops if this service is disposed. Libraries
    // reload only when the service found for this config holds a different config, passing its
    // current updating flag for both arguments.
    ReadAction.nonBlocking(() -> {
      LOG.trace("Force update of the composer library service for project: " + myProject.getName());
      final ComposerLibraryService composerLibraryService = ComposerLibraryServiceFactory.getInstance(myProject, config);
      if (!config.equals(composerLibraryService.getConfig())) {
        composerLibraryService.reloadLibraries(false,
                                               Collections.emptySet(),
                                               composerLibraryService.isUpdatingLibrary(),
                                               composerLibraryService.isUpdatingLibrary());
      }
      return null;
    })
      .expireWith(this)
      .executeSynchronously();
  }

  @Nullable
  private static JsonElement getElement(final VirtualFile newConfig) {
    JsonElement fileElement = null;
    if (newConfig != null) {
      try {
        fileElement = ComposerConfigUtils.parseJson(newConfig);
      }
      catch (IOException e) {
        LOG.warn(e);
      }
      catch (JsonParseException ignored) {
      }
    }
    return fileElement;
  }

  @Override
  public void dispose() {
    // Removes the file listener on disposal whatever the value of the registration flag.
    LocalFileSystem.getInstance().removeVirtualFileListener(myVirtualFileListener);
  }

}
