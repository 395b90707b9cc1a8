/*
 * Creates a new PHP project by running Composer's create-project into a temporary subfolder of the
 * chosen base directory, then copying the result into the base directory itself. generateProject
 * optionally downloads composer.phar, excludes the temporary folder from the module and starts the
 * command executor. The executor's after-command hook copies the files, then on the UI thread
 * records the composer.json path and execution in ComposerDataService. When the command succeeded,
 * it chains install, an optional require and an optional Git init as background tasks, each
 * started from the previous one's success callback. The temporary folder is then re-included and
 * deleted.
 */
package com.jetbrains.php.composer;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.GitRepositoryInitializer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ExcludeFolder;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;
import com.jetbrains.php.composer.actions.ComposerInstallAction;
import com.jetbrains.php.composer.actions.ComposerOptionsManager;
import com.jetbrains.php.composer.actions.ComposerRequirePackageAction;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import icons.PhpIcons;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerProjectGenerator extends WebProjectTemplate<ComposerProjectSettings> {
  private static final Logger LOG = Logger.getInstance(ComposerProjectGenerator.class);

  @Override
  public String getId() {
    return "Composer";
  }

  @Override
  public @Nls @NotNull String getName() {
    return PhpBundle.message("framework.composer.project.generator.name");
  }

  @Override
  public String getDescription() {
    return PhpBundle.message("framework.composer.project.generator.description");
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.Composer;
  }

  @Override
  public void generateProject(@NotNull final Project project,
                              @NotNull final VirtualFile baseDir,
                              @NotNull final ComposerProjectSettings settings,
                              @NotNull final Module module) {
    File baseDirFile = new File(baseDir.getPath());
    // Only the path is kept: a name starting with "composer" that does not yet exist under the
    // base directory. The delete leaves that path free, so create-project can create it as its
    // target directory.
    File tempDir = FileUtil.findSequentNonexistentFile(baseDirFile, "composer", "");
    tempDir.delete();

    ComposerExecution execution;
    // If the download fails, the user is notified and generation stops before the module or
    // Composer settings are changed.
    if (settings.isDownload()) {
      VirtualFile file = ComposerUtils.downloadPhar(project, null, baseDir.getPath());
      if (file == null) {
        new Notification(ComposerUtils.getComposerGroupDisplayId(),
                         PhpBundle.message("framework.composer.project.generation.error.title"),
                         PhpBundle.message("framework.composer.failed.to.download.composer.phar"), NotificationType.ERROR)
          .notify(project);
        LOG.warn("Cannot download composer.phar file");
        return;
      }
      execution = settings.getExecution().addPharDownloadPath(file.getPath());
    }
    else {
      execution = settings.getExecution();
    }

    // The temporary folder is marked excluded before the command writes into it. It is included
    // again only in the after-command hook, once its contents have been copied out.
    excludeDir(tempDir, module);

    ComposerActionStatistics statistics = ComposerActionStatistics.create(ComposerActionStatistics.Action.CREATE_PROJECT, "unknown");
    // The create-project options from the settings are stored here. The same options list is also
    // passed to the executor below.
    ComposerOptionsManager.setCommandLineOptions(null, ComposerOptionsManager.Command.CREATE_PROJECT, null, settings.getOptions());
    final ComposerPackagedVersionedCommandExecutor executor =
      new ComposerPackagedVersionedCommandExecutor(project, settings.getPackage().getName(), settings.getVersion(), baseDir.getPath(),
                                                   settings.getOptions(), execution, statistics, true) {
        @Override
        protected @NotNull List<String> getBasicCommand() {
          // The target directory is passed relative to the base directory. For example, base
          // /work/app and temp /work/app/composer give "composer". myVersion is the version handed
          // to the superclass constructor.
          return ComposerUtils.getCreateProjectCommand(settings.getPackage(), myVersion,
                                                       FileUtil.getRelativePath(baseDirFile, tempDir));
        }

        @Override
        protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
          return new ComposerLogMessageBuilder.SummaryMessage("Project was successfully created by Composer.");
        }

        @Override
        protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
          return new ComposerLogMessageBuilder.SummaryMessage("Failed to run 'create-project' command.");
        }

        @Override
        protected @Nls String getProgressTitle() {
          return PhpBundle.message("framework.composer.create.project.progress.title");
        }

        @Override
        protected @NlsSafe String getActionName() {
          return PhpBundle.message("framework.composer.create.project.from");
        }

        @Override
        protected boolean handleAfterCommandExecution(boolean success) {
          // With no temporary folder, or an empty one, there is nothing to copy. The result is
          // returned unchanged, and the folder is neither re-included nor deleted.
          if (!tempDir.isDirectory()) {
            return success;
          }
          String[] files = tempDir.list();
          if (files == null || files.length == 0) {
            return success;
          }
          try {
            // The created project is merged into the base directory. An IOException skips all
            // follow-up steps, shows a notification and leaves the temporary folder in place and
            // excluded.
            FileUtil.copyDir(tempDir, baseDirFile);
            VirtualFile baseDir = LocalFileSystem.getInstance().findFileByIoFile(baseDirFile);
            // If the base directory cannot be resolved in the VFS, success becomes false. The
            // UI-thread block below still records the settings and cleans up, but skips install,
            // require and Git init.
            if (baseDir == null) {
              showErrorNotification(project, PhpBundle.message(
                "framework.composer.project.generator.notification.content.failed.to.find", baseDirFile.getPath()));
              success = false;
            }
            // An effectively final copy is needed because success may be reassigned above and the
            // lambda captures it.
            boolean finalSuccess = success;
            ApplicationManager.getApplication().invokeLater(() -> {
              ComposerDataService service = ComposerDataService.getInstance(project);
              // The execution must be stored before runInstall and runRequire, because both read
              // it back from ComposerDataService.
              setUpComposerConfigPath(service, baseDirFile);
              service.setComposerExecution(execution);
              boolean hasAdditionalPackage = StringUtil.isNotEmpty(settings.getAdditionalPackage());
              if (finalSuccess) {
                // The order is install, refresh, then require if an additional package is set,
                // refresh again, then Git init if requested. A step whose composer.json lookup
                // fails shows an error and never calls its callback, so the later steps are
                // skipped.
                runInstall(project, () -> {
                  VfsUtil.markDirtyAndRefresh(true, true, true, baseDir);
                  if (hasAdditionalPackage) {
                    runRequire(project, settings.getAdditionalPackage(), () -> {
                      VfsUtil.markDirtyAndRefresh(true, true, true, baseDir);
                      if (settings.isInitGit()) {
                        initGit(baseDir, project);
                      }
                    });
                  }
                  else if (settings.isInitGit()) {
                    initGit(baseDir, project);
                  }
                });
              }
              // This runs as soon as install has been queued, not after it finishes. Install works
              // on the copied composer.json in the base directory, not on the temporary folder.
              includeDir(tempDir, module);
              FileUtil.delete(tempDir);
            });
          }
          catch (IOException e) {
            showErrorNotification(project, PhpBundle.message(
              "framework.composer.project.generator.failed.to.copy.temp.directory.0.content.to.project.root", tempDir.getName()));
            LOG.warn(e);
          }
          return success;
        }

        @Override
        protected @Nullable ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
          return null;
        }
      };

    executor.execute();
  }

  private static void initGit(@Nullable VirtualFile baseDir, @NotNull Project project) {
    GitRepositoryInitializer gitRepositoryInitializer = GitRepositoryInitializer.getInstance();
    // A null initializer means no Git integration is available, and initialization is silently
    // skipped. A null baseDir is skipped the same way.
    if (baseDir == null || gitRepositoryInitializer == null) {
      return;
    }
    Task.Backgroundable task = new Task.Backgroundable(project, PhpBundle.message("progress.title.initializing.git.repository"), true,
                                                       PerformInBackgroundOption.ALWAYS_BACKGROUND) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        gitRepositoryInitializer.initRepository(project, baseDir, true);
      }
    };
    task.queue();
  }

  private static void runComposerAction(@NotNull Project project,
                                        @NotNull ComposerCommandExecutor commandExecutor,
                                        @Nullable Runnable onSuccess) {
    Task.Backgroundable task =
      new Task.Backgroundable(project, commandExecutor.getTitle(), true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          commandExecutor.doRun(indicator);
        }

        @Override
        public void onSuccess() {
          if (onSuccess != null) {
            // The follow-up runs on a pooled application thread, not the UI thread. It therefore
            // finds composer.json, refreshes the VFS and queues the next task off the UI thread.
            AppExecutorUtil.getAppExecutorService().execute(onSuccess);
          }
        }
      };
    task.queue();
  }

  private static void runRequire(@NotNull Project project, @NotNull String packageName, @Nullable Runnable onSuccess) {
    // A missing composer.json ends the chain here, because onSuccess is never run.
    VirtualFile configFile = findConfigFile(project);
    if (configFile == null) {
      showErrorNotification(project, PhpBundle.message(
        "framework.composer.project.generator.notification.content.failed.to.find.composer.json"));
      return;
    }
    ComposerCommandExecutor commandExecutor =
      ComposerRequirePackageAction.createExecutor(project, packageName, ComposerDataService.getInstance(project).getComposerExecution(),
                                                  configFile, "--no-interaction", null, true);
    runComposerAction(project, commandExecutor, onSuccess);
  }

  private static void runInstall(@NotNull Project project, @Nullable Runnable onSuccess) {
    VirtualFile configFile = findConfigFile(project);
    if (configFile == null) {
      showErrorNotification(project, PhpBundle.message(
        "framework.composer.project.generator.notification.content.failed.to.find.composer.json"));
      return;
    }
    // "--no-interaction" keeps Composer from prompting, since the command runs in a background
    // task with no console input.
    ComposerCommandExecutor commandExecutor =
      ComposerInstallAction.createExecutor(project, ComposerDataService.getInstance(project).getComposerExecution(), configFile,
                                           "--no-interaction", null, true);
    runComposerAction(project, commandExecutor, onSuccess);
  }

  @Nullable
  private static VirtualFile findConfigFile(@NotNull Project project) {
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) {
      return null;
    }
    // The refresh is synchronous and non-recursive. It makes composer.json, written by an external
    // Composer process, visible before the lookup.
    VfsUtil.markDirtyAndRefresh(false, false, false, projectDir);
    return projectDir.findChild("composer.json");
  }

  private static void setUpComposerConfigPath(ComposerDataService service, File baseDirFile) {
    // Only the top level of the base directory is scanned, and the first composer.json file found
    // is used. listFiles returns null when the path is not a readable directory, and then nothing
    // is recorded.
    File[] files = baseDirFile.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file.isFile() && "composer.json".equals(file.getName())) {
        String composerJsonPath = FileUtil.toSystemIndependentName(file.getPath());
        service.setConfigPathAndLibraryUpdateStatus(composerJsonPath, true);
        break;
      }
    }
  }

  private static void excludeDir(File file, Module module) {
    ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    ContentEntry[] contentEntries = model.getContentEntries();

    String path = FileUtil.toSystemIndependentName(file.getPath());
    String url = VfsUtilCore.pathToUrl(path);
    boolean processed = false;
    for (ContentEntry entry : contentEntries) {
      String rootPath = VfsUtilCore.urlToPath(entry.getUrl());
      // The check is non-strict, so a content root equal to the path also matches. The exclusion
      // goes into the first matching entry only.
      if (FileUtil.isAncestor(rootPath, path, false)) {
        entry.addExcludeFolder(url);
        processed = true;
        break;
      }
    }

    // With no matching content root, the model is disposed without changes. Otherwise the commit
    // has to happen inside a write action.
    if (!processed) {
      model.dispose();
    }
    else {
      ApplicationManager.getApplication().runWriteAction(() -> model.commit());
    }
  }

  private static void includeDir(File file, Module module) {
    // If the folder no longer exists after a refresh, there is nothing to re-include.
    VirtualFile dir = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    if (dir == null) return;

    ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    ContentEntry[] contentEntries = model.getContentEntries();
    if (contentEntries.length == 0) {
      model.dispose();
      return;
    }

    ExcludeFolder toRemove = null;
    String path = dir.getPath();
    // Only the first content entry is searched for the exclusion to remove.
    for (ExcludeFolder folder : contentEntries[0].getExcludeFolders()) {
      if (dir.equals(folder.getFile()) || FileUtil.pathsEqual(path, folder.getUrl())) {
        toRemove = folder;
        break;
      }
    }
    // When no matching exclusion is found, the model is disposed so the uncommitted modifiable
    // model is released.
    if (toRemove == null) {
      model.dispose();
      return;
    }
    contentEntries[0].removeExcludeFolder(toRemove);
    ApplicationManager.getApplication().runWriteAction(() -> model.commit());
  }

  @Override
  public @NotNull ProjectGeneratorPeer<ComposerProjectSettings> createPeer() {
    return new ComposerProjectPeer();
  }

  /**
   * Uses the same notification group and title as the download failure in generateProject, with
   * only the content varying.
   */
  private static void showErrorNotification(Project project, @NlsContexts.NotificationContent String content) {
    Notification errorNotification = new Notification(ComposerUtils.getComposerGroupDisplayId(),
                                                      PhpBundle.message("framework.composer.project.generation.error.title"),
                                                      content, NotificationType.ERROR);
    Notifications.Bus.notify(errorNotification, project);
  }

  @Override
  public @NonNls @Nullable String getHelpId() {
    return "create.composer.project.dialog";
  }
}
