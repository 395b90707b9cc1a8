/*
 * Finds composer.json files in a project that has no Composer setup yet, applies them to the
 * project's Composer settings and then shows a notification offering to open the settings or undo.
 * detectComposer looks for a main config in the project directory, then in its direct
 * subdirectories, and collects every other composer.json in project scope as a sub-project.
 * updateProjectSettings takes that result, records the main path, registers and reloads each
 * sub-project, and then notifies. The revert action restores the sync state and library-update
 * flag captured before the change, so detection is expected to run first and its result to be
 * passed to the update.
 */
package com.jetbrains.php.composer;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.lib.ComposerLibraryService;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class ComposerDetectionManager {

  private ComposerDetectionManager() {
  }

  /**
   * subProjects never contains main, and may be empty when only one composer.json exists.
   */
  public record ComposerConfigs(@NotNull VirtualFile main, @NotNull Collection<VirtualFile> subProjects) {
  }

  /**
   * Returns null for a missing or default project, for a project whose Composer setup is already
   * configured, or when no main composer.json is found.
   */
  public static @Nullable ComposerConfigs detectComposer(@Nullable Project project) {
    if (project == null || project.isDefault() || ComposerConfigManager.getInstance(project).isConfigured()) {
      return null;
    }

    VirtualFile mainComposerJson = findMainConfig(project);
    if (mainComposerJson == null) {
      return null;
    }

    var subProjects = findSubProjectConfigs(project, mainComposerJson);
    return new ComposerConfigs(mainComposerJson, subProjects);
  }

  public static void updateProjectSettings(@NotNull Project project, @Nullable ComposerConfigs composerConfigs) {
    ComposerConfigManager configManager = ComposerConfigManager.getInstance(project);
    ComposerDataService dataService = ComposerDataService.getInstance(project);

    // A null result with a main config already set marks the project as do-not-ask-again; with no
    // main config nothing is stored.
    if (composerConfigs == null) {
      if (configManager.getMainConfig() != null) {
        dataService.setDoNotAskAgain(true);
      }
      return;
    }

    // Since && binds tighter than ||, sub-projects are applied even when do-not-ask-again is set,
    // while a lone main config is applied only if none is set and the user has not opted out.
    if (!composerConfigs.subProjects.isEmpty() || configManager.getMainConfig() == null && !dataService.doNotAskAgain()) {
      // These values are read before setConfigPathAndLibraryUpdateStatus below changes settings,
      // so the revert action can restore the prior state.
      var oldSyncState = dataService.getSynchronizationState();
      boolean oldUpdateLibrary = dataService.isUpdateLibrary();
      boolean isMainConfigUpdated = !composerConfigs.main.equals(configManager.getMainConfig());
      // The sync state is switched to SYNCHRONIZE only when all settings were still at defaults
      // before this update.
      boolean isDefaultAllSettings = ComposerSettingSyncConfigClient.isDefaultAllSettings(project);
      dataService.setConfigPathAndLibraryUpdateStatus(composerConfigs.main().getPath(), true);

      for (VirtualFile config : composerConfigs.subProjects) {
        configManager.addConfig(config);

        ComposerLibraryService libraryManager = ComposerLibraryServiceFactory.getInstance(project, config);
        // Each sub-project gets its own library service, so libraries are reloaded per config
        // rather than once for the project.
        libraryManager.reloadLibraries(true, Collections.emptySet(), false, true);
      }
      if (isDefaultAllSettings) {
        dataService.setSynchronizationState(ComposerDataService.SynchronizationState.SYNCHRONIZE);
      }

      showNotification(project, composerConfigs, oldSyncState, oldUpdateLibrary, isMainConfigUpdated);
    }
  }

  private static void showNotification(@NotNull Project project, @NotNull ComposerConfigs composerConfigs,
                                       @NotNull ComposerDataService.SynchronizationState oldSyncState, boolean oldUpdateLibrary,
                                       boolean isMainConfigUpdated) {

    Notification notification = new Notification(ComposerUtils.getComposerGroupDisplayId(),
                                                 PhpBundle.message("framework.composer"),
                                                 getMessage(project, composerConfigs), NotificationType.INFORMATION);

    AnAction showSettingsAction = new DumbAwareAction(PhpBundle.message("show.composer.settings.action.name")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // The notification is expired before the settings dialog opens, so its actions cannot be
        // used again afterwards.
        notification.expire();

        var configurable = new ComposerConfigurable(project, false, true);
        ShowSettingsUtil.getInstance().editConfigurable(project, configurable);
      }
    };

    AnAction revertAction = new DumbAwareAction(PhpBundle.message("composer.revert.action.name")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        ComposerDataService dataService = ComposerDataService.getInstance(project);
        // Main-config settings are only restored when this update changed the main config;
        // otherwise revert just removes the sub-projects.
        if (isMainConfigUpdated) {
          dataService.setDoNotAskAgain(true);
        }
        ComposerConfigManager configManager = ComposerConfigManager.getInstance(project);
        configManager.setNotifyAboutSettingsSync(false);

        notification.expire();
        if (isMainConfigUpdated) {
          dataService.setConfigPathAndLibraryUpdateStatus(null, oldUpdateLibrary);
          dataService.setSynchronizationState(oldSyncState);
        }
        // Both the config entry and the library service stored for that path are dropped for each
        // sub-project.
        for (VirtualFile subProject : composerConfigs.subProjects) {
          configManager.removeConfig(subProject.getPath());
          ComposerLibraryServiceFactory.remove(project, subProject.getPath());
        }
      }
    };

    notification.addAction(showSettingsAction);
    notification.addAction(revertAction);

    Notifications.Bus.notify(notification, project);
  }

  @NlsSafe
  private static @NotNull String getMessage(Project project, ComposerConfigs composerConfigs) {
    if (!composerConfigs.subProjects.isEmpty()) {
      // The count includes the main config, so two sub-projects give 3.
      return PhpBundle.message("framework.composer.initialize.popup.multi.composer", composerConfigs.subProjects.size() + 1);
    }
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    // With project dir /p and main at /p/app/composer.json, the message shows app/composer.json;
    // without a project dir it shows the full path.
    String mainPath = projectDir != null ? VfsUtilCore.getRelativePath(composerConfigs.main, projectDir) : composerConfigs.main.getPath();
    return PhpBundle.message("framework.composer.initialize.popup", mainPath);
  }

  private static @Unmodifiable @NotNull Collection<VirtualFile> findSubProjectConfigs(@NotNull Project project, @NotNull VirtualFile mainConfig) {
    VirtualFile baseDir = ProjectUtil.guessProjectDir(project);
    if (baseDir == null) {
      return Collections.emptyList();
    }

    GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
    Collection<VirtualFile> configs = FilenameIndex.getVirtualFilesByName("composer.json", scope);
    // Excludes the main config, any directory named composer.json and any path containing
    // /vendor/, so dependency packages are not treated as sub-projects.
    return ContainerUtil.filter(configs, config -> !config.equals(mainConfig) && !config.isDirectory()
                                                   && !config.getPath().contains("/vendor/"));
  }

  // Looks in the project directory first, then one level down in its subdirectories
  private static @Nullable VirtualFile findMainConfig(@NotNull Project project) {
    VirtualFile baseDir = ProjectUtil.guessProjectDir(project);
    if (baseDir == null) {
      return null;
    }
    VirtualFile composerJson = findConfig(baseDir);
    if (composerJson != null) {
      return composerJson;
    }
    // Only direct children are searched, and the first directory in getChildren order that holds a
    // composer.json wins.
    for (VirtualFile file : baseDir.getChildren()) {
      if (file.isDirectory()) {
        composerJson = findConfig(file);
        if (composerJson != null) {
          return composerJson;
        }
      }
    }
    return null;
  }

  public static @Nullable VirtualFile findConfig(@NotNull VirtualFile dir) {
    // Looks only at a direct child of dir and returns null when there is none.
    return dir.findChild("composer.json");
  }
}
