/*
 * Holds the per-project Composer settings: the chosen Composer execution, the path to
 * composer.json, and a set of sync and UI flags. These are persisted to the workspace file through
 * the ComposerState bean and broadcast to registered listeners when they change. The constructor
 * watches the execution-provider extension point, moving the execution between a placeholder and a
 * provider-built object as providers come and go. It also watches the VFS so that edits to the
 * config file are reported as content changes. loadState rebuilds the execution from a stored XML
 * element or, when none is stored, from flat path fields; getState writes it back as a child of a
 * "root" element. Every listener is registered with this service as its parent disposable, so each
 * stays attached until the service is disposed.
 */
package com.jetbrains.php.composer;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointListener;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.EventDispatcher;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.execution.ComposerExecutionProvider;
import com.jetbrains.php.composer.execution.UnknownComposerExecution;
import com.jetbrains.php.composer.execution.executable.ExecutableComposerExecution;
import com.jetbrains.php.composer.execution.phar.PharComposerExecution;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jdom.Element;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stored in the workspace file, so these settings are per user and are not kept in the shared
 * project configuration.
 */
@State(
    name = "ComposerSettings",
    storages = @Storage(StoragePathMacros.WORKSPACE_FILE),
    reportStatistic = true
)
public final class ComposerDataService implements PersistentStateComponent<ComposerDataService.ComposerState>, Disposable {
  /**
   * The multicaster calls every registered ComposerConfigListener, so each method below that fires
   * through it notifies all of them.
   */
  private final EventDispatcher<ComposerConfigListener> myEventDispatcher = EventDispatcher.create(ComposerConfigListener.class);
  /**
   * Kept apart from the config dispatcher because it carries only changes of the synchronization
   * state.
   */
  private final EventDispatcher<ComposerSynchronizationInitListener> mySyncInitEventDispatcher =
    EventDispatcher.create(ComposerSynchronizationInitListener.class);

  private static final Logger LOG = Logger.getInstance(ComposerDataService.class);

  private final @NotNull Project myProject;
  /**
   * Replaced by loadState, by setComposerExecution, and by the extension listener when the
   * provider that owns it is added or removed.
   */
  private @NotNull ComposerExecution myExecution = ComposerExecution.DEFAULT;
  /**
   * Compared with String.equals against VFS event paths, so only an exact string match counts as a
   * change to the config file; may be null or point to a file that no longer exists.
   */
  private String myConfigPath;
  private boolean myUpdateLibrary = true;
  private boolean myDoNotAskAgain;
  private SynchronizationState mySynchronizationState = SynchronizationState.NOT_INITIALIZED;
  /**
   * Starts with every known framework ID enabled; loadState replaces it with the deserialized map.
   * Collectors.toMap throws IllegalStateException if two framework types report the same ID.
   */
  private Map<String, Boolean> myTestFrameworkSyncEnablingMap =
    Arrays.stream(PhpTestFrameworkType.getTestFrameworkTypes())
      .collect(Collectors.toMap(PhpTestFrameworkType::getID, frameworkType -> true));
  /**
   * Set while a phar download has been requested; the atomic flag below makes sure at most one
   * download task is scheduled per request.
   */
  private boolean myShouldDownloadPhar = false;
  private final AtomicBoolean myIsDownloading = new AtomicBoolean(false);
  private boolean myLoadUpdateAvailability = true;
  private boolean myShowQuickActionsPanel = true;
  private boolean myNotifyAboutMissingVendor = true;
  private boolean myRequirePlatformReqs = false;

  public static ComposerDataService getInstance(@NotNull Project project) {
    return project.getService(ComposerDataService.class);
  }

  public ComposerDataService(@NotNull Project project) {
    myProject = project;
    // Registered with this as parent disposable, so the listener is removed together with the
    // service.
    ComposerExecutionProvider.EP_NAME.addExtensionPointListener(new ExtensionPointListener<>() {
      @Override
      public void extensionAdded(@NotNull ComposerExecutionProvider extension, @NotNull PluginDescriptor pluginDescriptor) {
        // Only a placeholder execution is upgraded: the new provider parses the saved XML, and a
        // null result means it does not recognize the data, so the placeholder stays.
        if (myExecution instanceof UnknownComposerExecution) {
          ComposerExecution execution = extension.loadExecution(myExecution.save());
          if (execution != null) {
            myExecution = execution;
          }
        }
      }

      @Override
      public void extensionRemoved(@NotNull ComposerExecutionProvider extension, @NotNull PluginDescriptor pluginDescriptor) {
        // Wrapping the saved XML in a placeholder keeps the settings through the removal, so
        // extensionAdded can rebuild them if a matching provider is loaded again.
        if (extension.isMyExecution(myExecution)) {
          myExecution = new UnknownComposerExecution(myExecution.save());
        }
      }
    }, this);

    // Runs over each batch of pending events and returns an applier only if some event touches the
    // exact config path. Returning null tells the VFS there is no work for this batch.
    VirtualFileManager.getInstance().addAsyncFileListener(events -> {
      for (final VFileEvent event : events) {
        if (event.getPath().equals(myConfigPath)) {
          return new AsyncFileListener.ChangeApplier() {
            @Override
            public void afterVfsChange() {
              // Runs after the change is applied, so the content read on the config executor is
              // the new content.
              configContentChanged();
            }
          };
        }
      }
      return null;
    }, this);
  }

  public @NotNull ComposerExecution getComposerExecution() {
    return myExecution;
  }

  /**
   * A phar execution that asks for download starts one; any other execution cancels a pending
   * download by clearing the flags.
   */
  public void setComposerExecution(@NotNull ComposerExecution execution) {
    myExecution = execution;

    if (execution instanceof PharComposerExecution) {
      setShouldDownloadPhar(((PharComposerExecution)execution).isShouldDownload());
    }
    else {
      setShouldDownloadPhar(false);
    }
  }

  /**
   * @return path to 'composer.json' file. Do not use as it can be outdated (e.g. actual composer.json was removed).
   * Use {@link ComposerDataService#getConfigFile()} to get existent file or null.
   */
  @Deprecated
  public @NlsSafe String getConfigPath() {
    return myConfigPath;
  }

  /**
   * Event order is fixed: path events first, then the combined path-or-status event. For example,
   * going from null to a path with the flag unchanged fires configPathChanged,
   * configContentChanged, then configPathOrLibraryStatusChanged(true, true). Keeping the same path
   * but switching the flag from true to false fires only the last event.
   */
  public void setConfigPathAndLibraryUpdateStatus(String configPath, boolean updateLibrary) {
    String oldPath = myConfigPath;
    myConfigPath = configPath;

    boolean oldStatus = myUpdateLibrary;
    LOG.trace("changing updateLibrary value to " + updateLibrary + " for project " + myProject);
    myUpdateLibrary = updateLibrary;

    // StringUtil.equals treats two nulls as equal, so clearing an already null path fires nothing
    // here.
    if (!StringUtil.equals(oldPath, myConfigPath)) {
      configPathChanged(oldPath, myConfigPath);
      // On the first assignment no VFS event has reported the file yet, so its content is
      // announced explicitly.
      if (oldPath == null) {
        configContentChanged();
      }
    }

    if (!StringUtil.equals(oldPath, myConfigPath) || oldStatus != myUpdateLibrary) {
      myEventDispatcher.getMulticaster().configPathOrLibraryStatusChanged(oldStatus, myUpdateLibrary);
    }
  }

  /**
   * The config file is read on the Composer config executor, not on the caller's thread; listeners
   * therefore receive configContentChanged on that executor.
   */
  private void configContentChanged() {
    ComposerUtils.COMPOSER_CONFIG_EXECUTOR.execute(() -> {
      final boolean requiresPhp = composerConfigRequiresPhp();
      myEventDispatcher.getMulticaster().configContentChanged(requiresPhp);
    });
  }

  @ApiStatus.Internal
  public void configPathChanged(String oldPath, String newPath) {
    // In headless runs the event fires synchronously, so it has been delivered before this method
    // returns.
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      myEventDispatcher.getMulticaster().configPathChanged(oldPath, newPath, isWellConfigured(newPath));
    }
    else {
      ComposerUtils.COMPOSER_CONFIG_EXECUTOR.execute(() -> {
        myEventDispatcher.getMulticaster().configPathChanged(oldPath, newPath, isWellConfigured(newPath));
      });
    }
  }

  /**
   * Yields false when the path is empty or nothing exists there on disk, before the config content
   * is examined at all.
   */
  public boolean composerConfigRequiresPhp() {
    return isConfigWellConfigured() && ComposerConfigUtils.requiresPhp(getConfigFile());
  }

  public boolean isUpdateLibrary() {
    return myUpdateLibrary;
  }

  /**
   * IDs absent from the map count as disabled. Because loadState swaps in the stored map, a
   * framework type that is missing from the stored settings reads as false, not as the initial
   * true.
   */
  public boolean isTestFrameworkSyncEnabled(@NotNull PhpTestFrameworkType testFrameworkType) {
    return myTestFrameworkSyncEnablingMap.getOrDefault(testFrameworkType.getID(), false);
  }

  public void setIsTestFrameworkSyncEnabled(PhpTestFrameworkType testFrameworkType, boolean isEnabled) {
    myTestFrameworkSyncEnablingMap.put(testFrameworkType.getID(), isEnabled);
  }

  /**
   * Only keys already in the map are set to true; IDs missing from a loaded map are not added.
   */
  public void resetTestFrameworkSyncEnablingMap() {
    myTestFrameworkSyncEnablingMap.replaceAll((testFrameworkId, oldIsEnabled) -> true);
  }

  public boolean isLoadUpdateAvailability() {
    return myLoadUpdateAvailability;
  }

  /**
   * Listeners are notified only when the value actually changes.
   */
  public void setLoadUpdateAvailability(boolean loadUpdateAvailability) {
    final boolean oldStatus = myLoadUpdateAvailability;
    myLoadUpdateAvailability = loadUpdateAvailability;

    if (oldStatus != myLoadUpdateAvailability) {
      myEventDispatcher.getMulticaster().loadUpdateAvailabilityStatusChanged();
    }
  }

  public boolean isRequirePlatformReqs() {
    return myRequirePlatformReqs;
  }

  public void setRequirePlatformReqs(boolean requirePlatformReqs) {
    myRequirePlatformReqs = requirePlatformReqs;
  }

  public boolean isShowQuickActionsPanel() {
    return myShowQuickActionsPanel;
  }

  public void setShowQuickActionsPanel(boolean showQuickActionsPanel) {
    myShowQuickActionsPanel = showQuickActionsPanel;
  }


  public boolean isNotifyAboutMissingVendor() {
    return myNotifyAboutMissingVendor;
  }

  /**
   * Fires even when the new value equals the old one.
   */
  public void setNotifyAboutMissingVendor(boolean notifyAboutMissingVendor) {
    myNotifyAboutMissingVendor = notifyAboutMissingVendor;
    myEventDispatcher.getMulticaster().notifyAboutMissingVendorChanged(notifyAboutMissingVendor);
  }

  public @NotNull SynchronizationState getSynchronizationState() {
    return mySynchronizationState;
  }

  /**
   * Sync-init listeners are told only when the state actually changes.
   */
  public void setSynchronizationState(@NotNull SynchronizationState synchronizationState) {
    SynchronizationState oldState = mySynchronizationState;
    mySynchronizationState = synchronizationState;

    if (oldState != mySynchronizationState) {
      mySyncInitEventDispatcher.getMulticaster().syncInitialized(mySynchronizationState);
    }
  }

  /**
   * Tying the listener to this service removes it automatically on dispose, even if
   * removeConfigListener is never called.
   */
  public void addConfigListener(ComposerConfigListener listener) {
    myEventDispatcher.addListener(listener, this);
  }

  public void removeConfigListener(ComposerConfigListener listener) {
    myEventDispatcher.removeListener(listener);
  }

  public void addSynchronizationInitListener(@NotNull ComposerSynchronizationInitListener listener) {
    mySyncInitEventDispatcher.addListener(listener, this);
  }

  public void removeSynchronizationInitListener(@NotNull ComposerSynchronizationInitListener listener) {
    mySyncInitEventDispatcher.removeListener(listener);
  }

  /**
   * The quick flag is passed unchanged to the execution's own check.
   */
  public boolean isExecutionWellConfigured(boolean quick) {
    return myExecution.isWellConfigured(myProject, quick);
  }

  public boolean isConfigWellConfigured() {
    return isWellConfigured(myConfigPath);
  }

  /**
   * Checks the local file system through java.io.File, not the VFS. Null or "" gives false, and
   * any existing path, a directory included, gives true.
   */
  public static boolean isWellConfigured(String path) {
    if (StringUtil.isEmpty(path)) {
      return false;
    }

    final File file = new File(path);
    return file.exists();
  }

  /**
   * Language-level sync needs both an explicit SYNCHRONIZE choice and a config file that requires
   * PHP; NOT_INITIALIZED counts as no.
   */
  public boolean syncLanguageLevel() {
    return mySynchronizationState.equals(SynchronizationState.SYNCHRONIZE) && composerConfigRequiresPhp();
  }

  /**
   * The true argument refreshes the VFS, so a file created outside the IDE is still found; returns
   * null when no path is set or nothing exists there.
   */
  public @Nullable VirtualFile getConfigFile() {
    return myConfigPath == null ? null : VfsUtil.findFileByIoFile(new File(myConfigPath), true);
  }

  @Override
  public @NotNull ComposerState getState() {
    // The execution XML is nested under a "root" element, and loadState later walks the children
    // of the stored element to find it.
    final Element root = new Element("root");

    Element child = myExecution.save();
    // An empty execution element is left out, so the stored root is empty and loadState keeps a
    // placeholder built from it.
    if (!JDOMUtil.isEmpty(child)) {
      root.addContent(child);
    }

    LOG.trace("Getting ComposerState for: " + this);

    // The sync-enabling map is handed over as the live instance, not a copy.
    return new ComposerState(myConfigPath, myUpdateLibrary, myDoNotAskAgain, mySynchronizationState, root,
                             myLoadUpdateAvailability, myShowQuickActionsPanel, myNotifyAboutMissingVendor, myRequirePlatformReqs,
                             myTestFrameworkSyncEnablingMap);
  }

  @Override
  public void loadState(@NotNull ComposerState state) {
    // The config path is set directly, so no path or content events fire while state is loaded.
    myConfigPath = state.getConfigPath();

    Element executionElement = state.getExecutionElement();
    if (executionElement != null) {
      // A placeholder is set first, so stored data that no provider recognizes is still written
      // back by getState.
      myExecution = new UnknownComposerExecution(executionElement);

      List<Element> children = executionElement.getChildren();
      // The break only leaves the inner loop, so a later provider that also recognizes a child
      // replaces an earlier provider's result.
      for (ComposerExecutionProvider provider : ComposerExecutionProvider.getProviders()) {
        for (Element child : children) {
          ComposerExecution execution = provider.loadExecution(child);
          if (execution != null) {
            myExecution = execution;
            break;
          }
        }
      }
    }
    else {
      // Without an execution element the execution is built from flat fields. The data type
      // defaults to EXECUTABLE, so a state lacking that attribute yields an executable execution,
      // possibly with a null path.
      String executablePath = state.getExecutablePath();

      if (state.getExecutionDataType() == ExecutionDataType.EXECUTABLE) {
        myExecution = new ExecutableComposerExecution(executablePath);
      }
      else {
        String interpreterId = state.getInterpreterId();
        if (interpreterId == null) {
          // This may add a new interpreter to the project while state is being loaded.
          interpreterId = guessOrCreateInterpreterId(state.getPhpPath(), myProject);
        }
        // A missing phar path becomes "", and download is off, so loading never starts a download.
        myExecution = new PharComposerExecution(interpreterId, StringUtil.notNullize(state.getPath()), false);
      }
    }

    myUpdateLibrary = state.getUpdatePackages();
    mySynchronizationState = state.getSynchronizationState();
    myDoNotAskAgain = state.isDoNotAskAgain();
    myLoadUpdateAvailability = state.isLoadUpdateAvailability();
    myShowQuickActionsPanel = state.isShowQuickActionPanel();
    myNotifyAboutMissingVendor = state.isNotifyAboutMissingVendor();
    myRequirePlatformReqs = state.isRequirePlatformReqs();
    // Replaces the whole map, so framework IDs that are not in the stored map are not enabled by
    // default afterwards.
    myTestFrameworkSyncEnablingMap = state.getTestFrameworkSyncEnablingMap();

    LOG.trace("ComposerState loaded: " + this);
  }

  /**
   * Returns null for a blank path. Otherwise it reuses the first local interpreter whose
   * executable path equals phpPath under the platform's path comparison, or registers a new
   * project-level interpreter for it.
   */
  private static @Nullable String guessOrCreateInterpreterId(String phpPath, @NotNull Project project) {
    if (StringUtil.isEmptyOrSpaces(phpPath)) {
      return null;
    }

    Set<String> interpreterNames = new HashSet<>();

    PhpInterpretersManagerImpl interpretersManager = PhpInterpretersManagerImpl.getInstance(project);
    List<PhpInterpreter> interpreters = interpretersManager.getInterpreters();
    for (PhpInterpreter interpreter : interpreters) {
      // Remote interpreters are skipped for both the path match and the name set, so their names
      // are not avoided below.
      if (interpreter.isRemote()) continue;

      interpreterNames.add(interpreter.getName());

      String executable = interpreter.getPathToPhpExecutable();
      if (FileUtil.pathsEqual(phpPath, executable)) {
        return interpreter.getId();
      }
    }

    String baseName = PhpBundle.message("framework.composer.default.composer.interpreter.name");

    String name = baseName;
    int index = 0;
    // Picks the first free name: with the base name and "base (1)" already used, the loop tries
    // "base (1)", then "base (2)", and stops there.
    while (interpreterNames.contains(name)) {
      index++;
      name = baseName + " (" + index + ")";
    }

    PhpInterpreter interpreter = new PhpInterpreter();
    interpreter.setIsProjectLevel(true);
    interpreter.setHomePath(FileUtil.toSystemDependentName(phpPath));
    interpreter.setName(name);

    // The new interpreter is appended to the fetched list, and the whole list is set back on the
    // manager so it is registered.
    interpreters.add(interpreter);
    interpretersManager.setInterpreters(interpreters);
    return interpreter.getId();
  }

  /**
   * Returns true right away if the execution passes the full check. An unset or placeholder
   * execution is switched to the global composer without a dialog when composer on PATH validates
   * or the IDE is headless. Otherwise the result depends on the dialog.
   */
  public boolean askForValidConfigurationIfNeeded() {
    if (isExecutionWellConfigured(false)) {
      return true;
    }

    if (((myExecution instanceof UnknownComposerExecution) || myExecution == ComposerExecution.DEFAULT) &&
        (ComposerPathForm.validateExecutableFromPath("composer") == null ||
         ApplicationManager.getApplication().isHeadlessEnvironment())) { // auto configure only if composer exists in PATH or in headless mode
      // The user is notified of the automatic choice and offered a way to change it.
      setComposerExecution(ComposerExecution.createDefaultExecutableExecution());
      showNotification();

      return true;
    }

    // True only when the user confirms the dialog and the resulting execution then passes the
    // full, non-quick check.
    return showConfigurationDialog() && isExecutionWellConfigured(false);
  }

  private boolean showConfigurationDialog() {
    return new ComposerConfigurationDialog(myProject, this, false, true).showAndGet();
  }

  /**
   * The notification's action expires the notification before opening the dialog, so it cannot be
   * clicked twice.
   */
  private void showNotification() {
    final Notification notification = NotificationGroupManager.getInstance()
      .getNotificationGroup(ComposerUtils.getComposerGroupDisplayId())
      .createNotification(PhpBundle.message("notification.content.composer.executable.was.automatically.set.to.global.composer"),
                          NotificationType.INFORMATION);

    notification.addAction(NotificationAction.create(PhpBundle.message("notification.content.configure.manually"), (e, n) -> {
      notification.expire();
      showConfigurationDialog();
    }));

    notification.notify(myProject);
  }

  public void setDoNotAskAgain(boolean doNotAskAgain) {
    myDoNotAskAgain = doNotAskAgain;
  }

  public boolean doNotAskAgain() {
    return myDoNotAskAgain;
  }

  /**
   * False cancels: both flags are cleared, so an already queued task returns at its first check.
   * True does nothing if a download was already requested, and otherwise schedules exactly one
   * task on the UI thread in a non-modal state.
   */
  private void setShouldDownloadPhar(boolean shouldDownloadPhar) {
    if (!shouldDownloadPhar) {
      myShouldDownloadPhar = false;
      myIsDownloading.set(false);
      return;
    }
    if (myShouldDownloadPhar) return;
    myShouldDownloadPhar = true;

    if (myIsDownloading.compareAndSet(false, true)) {
      ApplicationManager.getApplication().invokeLater(() -> {
        // Switching to a non-phar execution before the task runs clears this flag, so nothing is
        // downloaded.
        if (!myIsDownloading.get()) {
          return;
        }

        // The phar is downloaded into the project's base directory.
        String contentRoot = myProject.getBaseDir().getPath();
        VirtualFile phar = ComposerUtils.downloadPhar(myProject, null, contentRoot);
        if (phar != null) {
          ComposerExecution execution = getComposerExecution();
          if (execution instanceof PharComposerExecution) { // may be changed to executable during downloading
            ((PharComposerExecution)execution).setShouldDownload(false);
            ((PharComposerExecution)execution).setPharPath(phar.getPath());
          }
        }
        // The flags are cleared whether or not the download returned a file, so a later request
        // can schedule a new download.
        myIsDownloading.set(false);
        myShouldDownloadPhar = false;
      }, ModalityState.nonModal());
    }
  }

  /**
   * Unlike getConfigFile, this looks up the path in the local VFS without a refresh and treats a
   * blank path as no file.
   */
  public @Nullable VirtualFile getCurrentConfigFile() {
    final String path = getConfigPath();
    if (StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }

    return LocalFileSystem.getInstance().findFileByPath(path);
  }

  /**
   * Nothing to release: the service serves only as the parent disposable for its listeners and
   * dispatchers.
   */
  @Override
  public void dispose() {
  }

  /**
   * Serialized under the "composer" tag; each getter's annotation names the XML tag or attribute
   * that its value uses.
   */
  @Tag("composer")
  public static class ComposerState {
    private String myPath;
    private String myConfigPath;
    private String myPhpPath;
    private String myInterpreterId;
    private String myExecutablePath;
    private boolean myUpdatePackages;
    private SynchronizationState mySynchronizationState;
    private boolean myDoNotAskAgain;
    /**
     * Used by loadState only when no execution element is stored; EXECUTABLE is assumed unless
     * "executionDataType" says otherwise.
     */
    private ExecutionDataType myExecutionDataType = ExecutionDataType.EXECUTABLE;
    private Element myExecutionElement;
    private boolean myLoadUpdateAvailability;
    private boolean myShowQuickActionPanel;
    private boolean myNotifyAboutMissingVendor;
    private boolean myRequirePlatformReqs;
    private Map<String, Boolean> myTestFrameworkSyncEnablingMap;

    public ComposerState(String configPath,
                         boolean updatePackages,
                         boolean doNotAskAgain,
                         @NotNull SynchronizationState synchronizationState,
                         @Nullable Element executionElement,
                         boolean loadUpdateAvailability,
                         boolean showQuickActionsPanel,
                         boolean notifyAboutMissingVendor,
                         boolean requirePlatformReqs,
                         Map<String, Boolean> testFrameworkSyncEnablingMap) {
      myConfigPath = configPath;
      myUpdatePackages = updatePackages;
      mySynchronizationState = synchronizationState;
      myDoNotAskAgain = doNotAskAgain;
      myExecutionElement = executionElement;
      myLoadUpdateAvailability = loadUpdateAvailability;
      myShowQuickActionPanel = showQuickActionsPanel;
      myNotifyAboutMissingVendor = notifyAboutMissingVendor;
      myRequirePlatformReqs = requirePlatformReqs;
      myTestFrameworkSyncEnablingMap = testFrameworkSyncEnablingMap;
    }

    /**
     * The defaults match the service's field initial values, so a project with no saved settings
     * loads the same values the service starts with.
     */
    public ComposerState() {
      this(null, true, false, SynchronizationState.NOT_INITIALIZED, null, true, true, true, false,
           Arrays.stream(PhpTestFrameworkType.getTestFrameworkTypes())
             .collect(Collectors.toMap(PhpTestFrameworkType::getID, frameworkType -> true)));

      LOG.trace("Default ComposerState created");
    }

    @Tag("pharPath")
    public String getPath() {
      return myPath;
    }

    public void setPath(String path) {
      myPath = path;
    }

    /**
     * Holds the composer.json path, despite the phar prefix in its tag name.
     */
    @Tag("pharConfigPath")
    public String getConfigPath() {
      return myConfigPath;
    }

    public void setConfigPath(String configPath) {
      myConfigPath = configPath;
    }

    @Tag("phpPath")
    public String getPhpPath() {
      return myPhpPath;
    }

    public void setPhpPath(String phpPath) {
      myPhpPath = phpPath;
    }

    @Tag("executablePath")
    public String getExecutablePath() {
      return myExecutablePath;
    }

    public void setExecutablePath(String executablePath) {
      myExecutablePath = executablePath;
    }

    @Attribute("updatePackages")
    public boolean getUpdatePackages() {
      return myUpdatePackages;
    }

    public void setUpdatePackages(boolean updatePackages) {
      LOG.trace("setting update packages to " + updatePackages);
      myUpdatePackages = updatePackages;
    }

    @Attribute("synchronizationState")
    public SynchronizationState getSynchronizationState() {
      return mySynchronizationState;
    }

    public void setSynchronizationState(@NotNull SynchronizationState synchronizationState) {
      mySynchronizationState = synchronizationState;
    }

    @Attribute("phpInterpreterId")
    public String getInterpreterId() {
      return myInterpreterId;
    }

    public void setInterpreterId(String interpreterId) {
      myInterpreterId = interpreterId;
    }

    @Attribute("doNotAsk")
    public boolean isDoNotAskAgain() {
      return myDoNotAskAgain;
    }

    public void setDoNotAskAgain(boolean doNotAskAgain) {
      myDoNotAskAgain = doNotAskAgain;
    }

    @Attribute("executionDataType")
    public ExecutionDataType getExecutionDataType() {
      return myExecutionDataType;
    }

    public void setExecutionDataType(ExecutionDataType executionDataType) {
      myExecutionDataType = executionDataType;
    }

    @Tag("execution")
    public Element getExecutionElement() {
      return myExecutionElement;
    }

    public void setExecutionElement(Element execution) {
      myExecutionElement = execution;
    }

    @Attribute("loadUpdateAvailability")
    public boolean isLoadUpdateAvailability() {
      return myLoadUpdateAvailability;
    }

    public void setLoadUpdateAvailability(boolean loadUpdateAvailability) {
      myLoadUpdateAvailability = loadUpdateAvailability;
    }

    @Attribute("showQuickActionsPanel")
    public boolean isShowQuickActionPanel() {
      return myShowQuickActionPanel;
    }

    public void setShowQuickActionPanel(boolean showQuickActionPanel) {
      myShowQuickActionPanel = showQuickActionPanel;
    }

    @Attribute("notifyAboutMissingVendor")
    public boolean isNotifyAboutMissingVendor() {
      return myNotifyAboutMissingVendor;
    }

    public void setNotifyAboutMissingVendor(boolean notifyAboutMissingVendor) {
      myNotifyAboutMissingVendor = notifyAboutMissingVendor;
    }

    @Attribute("requirePlatformReqs")
    public boolean isRequirePlatformReqs() {
      return myRequirePlatformReqs;
    }

    public void setRequirePlatformReqs(boolean requirePlatformReqs) {
      myRequirePlatformReqs = requirePlatformReqs;
    }

    /**
     * Each entry is written as a flat element with the framework ID and the enabled flag as
     * attributes, with no wrapper tags around keys or values.
     */
    @Tag("testFrameworkAndSyncEnablingMap")
    @MapAnnotation(entryTagName = "testFrameworkAndSyncEnabling",
      keyAttributeName = "testFramework",
      valueAttributeName = "syncEnabling",
      surroundWithTag = false,
      surroundKeyWithTag = false,
      surroundValueWithTag = false)
    public Map<String, Boolean> getTestFrameworkSyncEnablingMap() {
      return myTestFrameworkSyncEnablingMap;
    }

    public void setTestFrameworkSyncEnablingMap(Map<String, Boolean> testFrameworkSyncEnablingMap) {
      myTestFrameworkSyncEnablingMap = testFrameworkSyncEnablingMap;
    }
  }

  /**
   * Chooses how loadState builds the execution when the state has no execution element.
   */
  private enum ExecutionDataType {
    EXECUTABLE,
    PHAR
  }

  /**
   * NOT_INITIALIZED means no choice has been made yet; syncLanguageLevel syncs only for
   * SYNCHRONIZE.
   */
  public enum SynchronizationState {
    NOT_INITIALIZED,
    SYNCHRONIZE,
    DONT_SYNCHRONIZE
  }

  /**
   * Used in the trace logs around getState and loadState to show the full service state.
   */
  @Override
  public String toString() {
    return "ComposerDataService{" +
           "myProject=" + myProject +
           ", myExecution=" + myExecution +
           ", myConfigPath='" + myConfigPath + '\'' +
           ", myUpdateLibrary=" + myUpdateLibrary +
           ", myDoNotAskAgain=" + myDoNotAskAgain +
           ", mySynchronizationState=" + mySynchronizationState +
           ", myShouldDownloadPhar=" + myShouldDownloadPhar +
           ", myIsDownloading=" + myIsDownloading +
           ", myLoadUpdateAvailability=" + myLoadUpdateAvailability +
           ", myShowQuickActionsPanel=" + myShowQuickActionsPanel +
           ", myNotifyAboutMissingVendor=" + myNotifyAboutMissingVendor +
           ", myRequirePlatformReqs=" + myRequirePlatformReqs +
           ", myTestFrameworkSyncEnablingMap=" + myTestFrameworkSyncEnablingMap +
           '}';
  }
}
