/*
 * Serves as the project-level entry point for PHP settings: the selected interpreter comes from
 * workspace state, the language level from shared state and the server list from the workspace
 * servers component. Interpreter-name and server changes publish a state-changed event
 * synchronously on the project message bus after the change is made. Server edits and lookups in
 * this class are serialized on one private lock, which also covers the name-collision loop in
 * addServer. A language-level change notifies listeners, bumps a static tracker, stores the level,
 * clears PHP caches, reparses open PHP files and restarts highlighting, in that order.
 */
package com.jetbrains.php.config;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.FileContentUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.servers.PhpProjectServersManager;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersWorkspaceStateComponent;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.lang.PhpFileType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpProjectConfigurationFacade {
  /**
   * Held by updateServers, addServer and both findServer methods; getServers and setServers take
   * no lock, so callers using them directly get no mutual exclusion.
   */
  private final Object myLock = new Object();
  /**
   * Static, so one counter is shared by all projects; it is incremented only when setLanguageLevel
   * actually changes the level, which lets values cached against it be recomputed.
   */
  public static final SimpleModificationTracker LANGUAGE_LEVEL_CHANGED_MODIFICATION_TRACKER = new SimpleModificationTracker();
  public static final String PHP_EXECUTABLE = SystemInfo.isWindows ? "php.exe" : "php";
  public static final String PHP_CGI = SystemInfo.isWindows ? "php-cgi.exe" : "php-cgi";

  private final Project myProject;

  public static PhpProjectConfigurationFacade getInstance(@NotNull Project project) {
    return project.getService(PhpProjectConfigurationFacade.class);
  }

  public PhpProjectConfigurationFacade(@NotNull Project project) {
    myProject = project;
  }

  public void fireStateChanged() {
    myProject.getMessageBus()
      .<PhpProjectSharedConfiguration.StateChangedListener>syncPublisher(PhpProjectSharedConfiguration.StateChangedListener.TOPIC)
      .stateChanged();
  }

  @Nullable
  public String getPhpHome() {
    PhpInterpreter interpreter = getInterpreter();
    return interpreter != null ? interpreter.getHomePath() : null;
  }

  @Nullable
  public PhpDebugExtension getInterpreterDebugExtension(@Nullable PhpInterpreter interpreter) {
    // A null argument falls back to the project's selected interpreter; the result is null when no
    // interpreter is found or it has no debugger id.
    if (interpreter == null) {
      interpreter = getInterpreter();
    }

    if (interpreter != null && !StringUtil.isEmpty(interpreter.getDebuggerId())) {
      return PhpDebugUtil.getDebugExtensionByDebuggerId(interpreter.getDebuggerId());
    }
    return null;
  }

  @Nullable
  public PhpInterpreter getInterpreter() {
    String interpreterName = getProjectConfiguration().getInterpreterName();
    // A null stored name means no interpreter is selected.
    if (interpreterName != null) {
      return PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(interpreterName);
    }

    return null;
  }

  /**
   * Applies an interpreter rename to the given config if it refers to the old interpreter name.
   *
   * @param config  a config under the editing
   * @param oldName old interpreter name
   * @param newName new interpreter name
   */
  public void onSelectedInterpreterRename(@NotNull PhpInterpreterBasedConfig config,
                                          @Nullable String oldName,
                                          @Nullable String newName) {
    String selectedInterpreterName = config.getInterpreterName();
    // An empty new name leaves the config unchanged, but listeners are still notified below.
    if (StringUtil.isNotEmpty(newName) && StringUtil.equals(selectedInterpreterName, oldName)) {
      config.setInterpreterName(newName);
    }
    fireStateChanged();
  }

  public void updateSelectedInterpreterName(@Nullable String oldName, @Nullable String newName) {
    String selectedInterpreterName = getProjectConfiguration().getInterpreterName();
    // The rename is applied when the selection pointed at the old name; otherwise the new name is
    // still adopted if the current selection resolves to no interpreter. For example, with the
    // selection "x" naming a removed interpreter, renaming "a" to "b" makes the project select
    // "b".
    if (StringUtil.isNotEmpty(newName)) {
      if (StringUtil.equals(selectedInterpreterName, oldName)) {
        getProjectConfiguration().setInterpreterName(newName);
      }
      else {
        PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(myProject)
          .findInterpreter(selectedInterpreterName);
        if (interpreter == null) {
          getProjectConfiguration().setInterpreterName(newName);
        }
      }
    }
    fireStateChanged();
  }

  @Nullable
  public PhpInfo getPhpInfo() {
    PhpInterpreter interpreter = getInterpreter();
    if (interpreter != null) {
      String interpreterName = interpreter.getName();
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).getPhpInfo(interpreterName);
      if (phpInfo != null) {
        return phpInfo;
      }
    }

    return null;
  }

  public PhpProjectWorkspaceConfiguration.State getProjectConfiguration() {
    return myProject.getService(PhpProjectWorkspaceConfiguration.class).getState();
  }

  public void updateServers(@NotNull List<PhpServer> servers) {
    // The lock is released before the event fires, so listeners run without holding myLock.
    synchronized (myLock) {
      setServers(servers);
    }
    fireStateChanged();
  }

  /**
   * Please be aware that name of the server can be changed (if collision occurs).
   *
   * @param server the server to add
   * @param name   suggested name of the server
   * @return final name of the server
   */
  public String addServer(@NotNull PhpServer server, @NotNull String name) {
    String serverName = name;

    synchronized (myLock) {
      // Example: with servers "Local" and "Local (1)" present, the suggested name "Local" is tried
      // first, then "Local (1)", and the server ends up as "Local (2)". The check and the add
      // happen within one lock hold, so two concurrent addServer calls cannot pick the same name.
      int counter = 1;
      while (findServer(serverName) != null) {
        serverName = name + " (" + (counter++) + ")";
      }

      server.setName(serverName);
      getServers().add(server);
    }

    fireStateChanged();

    return serverName;
  }

  @Nullable
  public PhpServer findServer(@Nullable String serverName) {
    // A null name matches nothing rather than matching servers that have no name.
    if (serverName == null) {
      return null;
    }
    synchronized (myLock) {
      for (PhpServer server : getServers()) {
        if (serverName.equals(server.getName())) {
          return server;
        }
      }
    }
    return null;
  }

  @Nullable
  public PhpServer findServer(@NotNull String host, int serverPort) {
    synchronized (myLock) {
      for (PhpServer server : getServers()) {
        // Matching is left to PhpServer.equals(host, port); the first match in list order wins.
        if (server.equals(host, serverPort))
          return server;
      }
    }
    return null;
  }

  @NotNull
  public List<PhpServer> getServers() {
    return getWorkspaceServersConfiguration().getServers();
  }

  public void setServers(@NotNull List<PhpServer> servers) {
    getWorkspaceServersConfiguration().setServers(servers);
  }

  public boolean isSharedServer(@NotNull PhpServer server) {
    return getWorkspaceServersConfiguration().isConfigurationShared(server);
  }

  public void setSharedServer(@NotNull PhpServer server, boolean shared) {
    getWorkspaceServersConfiguration().setConfigurationShared(server, shared);
  }

  @NotNull
  private PhpServersWorkspaceStateComponent getWorkspaceServersConfiguration() {
    PhpServersWorkspaceStateComponent manager = PhpServersWorkspaceStateComponent.getInstance(myProject);
    PhpProjectServersManager.getInstance(myProject);  // Instantiates the servers manager service
    return manager;
  }

  @NotNull
  public PhpProjectSharedConfiguration.State getProjectSharedConfiguration() {
    PhpProjectSharedConfiguration component = myProject.getService(PhpProjectSharedConfiguration.class);
    return component.getState();
  }

  @NotNull
  public PhpLanguageLevel getLanguageLevel() {
    return getProjectSharedConfiguration().getLanguageLevel();
  }

  public void setLanguageLevel(@NotNull PhpLanguageLevel languageLevel) {
    PhpProjectSharedConfiguration.State configuration = getProjectSharedConfiguration();
    // Setting the level it already has does nothing: no event, no tracker bump, no cache clearing,
    // no reparse.
    if (configuration.getLanguageLevel() != languageLevel) {
      // Listeners are told before the stored level changes, so during the callback
      // getLanguageLevel still returns the old level.
      myProject.getMessageBus()
        .<PhpProjectSharedConfiguration.StateChangedListener>syncPublisher(PhpProjectSharedConfiguration.StateChangedListener.LANGUAGE_LEVEL_CHANGED_TOPIC)
        .languageLevelChanged(languageLevel);
      LANGUAGE_LEVEL_CHANGED_MODIFICATION_TRACKER.incModificationCount();
      configuration.setLanguageLevel(languageLevel);
      // Runs only after the new level is stored, so the cleared caches, reparsed files and
      // restarted analysis are all rebuilt under the new level.
      PhpCaches.getInstance(myProject).clearCaches(false);
      reparseOpenedFiles();
      DaemonCodeAnalyzer.getInstance(myProject).restart();
    }
  }

  private static void reparseOpenedFiles() {
    // The identity mapping only copies the registered PHP extensions into a set for lookup by
    // extension.
    Set<String> extensionSet = ContainerUtil.map2Set(PhpFileType.INSTANCE.getExtensions(), (String s) -> s);

    // Scans the editors of every open project, not only this one, and matches files by extension
    // alone, so a PHP file open in another project is reparsed too.
    Set<VirtualFile> allOpenedFilesWithPhpExtension = Arrays
      .stream(ProjectManager.getInstance().getOpenProjects())
      .flatMap(p -> Arrays.stream(FileEditorManager.getInstance(p).getOpenFiles()))
      .filter(vf -> extensionSet.contains(vf.getExtension()))
      .collect(Collectors.toSet());

    FileContentUtilCore.reparseFiles(allOpenedFilesWithPhpExtension);
  }
}
