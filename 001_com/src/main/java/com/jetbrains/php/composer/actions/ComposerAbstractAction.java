/*
 * Forms the base for Composer actions that work on a composer.json file. update and
 * actionPerformed both resolve a usable project, then find the config file in one of two ways.
 * From the main menu or action search they use the path held by ComposerDataService; anywhere else
 * they use the selected file, but only if it is named composer.json. act lets the service confirm
 * the Composer configuration, saves the file's open document, and only then hands off to the
 * subclass's doPerformAction. A static helper refreshes composer.json and composer.lock from disk
 * after a command.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerDataService;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ComposerAbstractAction extends AnAction implements DumbAware {

  public ComposerAbstractAction() {
  }

  public ComposerAbstractAction(@Nullable @NlsActions.ActionText String text, @Nullable @NlsActions.ActionDescription String description) {
    super(text, description, null);
  }

  /**
   * Runs update on a background thread, so the service lookup and file search in getConfigFile do
   * not block the UI thread.
   */
  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    final Project project = getValidProject(dataContext);

    boolean enabled = project != null;
    if (enabled) {
      VirtualFile configFile = getConfigFile(project, dataContext, e.getPlace());
      enabled = configFile != null;
    }
    e.getPresentation().setEnabled(enabled);

    // In context menus a disabled action is also hidden, so it appears only on a composer.json
    // file or, for allowed places, when a config path resolves.
    if (e.isFromContextMenu()) {
      e.getPresentation().setVisible(enabled);
    }
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    final Project project = getValidProject(dataContext);
    // The file is resolved again instead of relying on update, because the project or selection
    // may have changed in between.
    final VirtualFile file = getConfigFile(project, dataContext, e.getPlace());
    if (project != null && file != null) {
      act(project, file, e.getPlace());
    }
  }

  public final void act(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    final ComposerDataService service = ComposerDataService.getInstance(project);
    // If the service does not confirm a valid configuration, nothing is saved and the subclass is
    // never invoked.
    if (service.askForValidConfigurationIfNeeded()) {
      final FileDocumentManager dm = FileDocumentManager.getInstance();
      final Document document = dm.getDocument(configFile);
      if (document != null) {
        // Saving first writes unsaved editor changes to disk, so the command reads the same
        // content the user sees.
        dm.saveDocument(document);
      }

      doPerformAction(project, configFile, placeForStatistics);
    }
  }

  protected abstract void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics);


  public abstract String getCommand();

  @Nullable
  private VirtualFile getConfigFile(Project project, DataContext dataContext, @Nullable String place) {
    // The place decides the source: allowed places read the configured path, and every other place
    // needs a selected file named exactly composer.json.
    if (isAllowedPlace(place)) {
      final String configPath = ComposerDataService.getInstance(project).getConfigPath();

      if (configPath != null) {
        final VirtualFile configFile = LocalFileSystem.getInstance().findFileByPath(configPath);
        if (configFile != null) {
          return configFile;
        }
      }
    }
    else {
      final VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext);
      if (file != null && "composer.json".equals(file.getName())) {
        return file;
      }
    }
    return null;
  }

  /**
   * place should be the main menu or action search
   */
  protected boolean isAllowedPlace(@Nullable String place) {
    // Subclasses can override this to change which places use the configured path instead of the
    // selection.
    return ActionPlaces.isMainMenuOrActionSearch(place);
  }

  @Nullable
  static Project getValidProject(DataContext dataContext) {
    final Project currentProject = CommonDataKeys.PROJECT.getData(dataContext);
    // Disposed projects and the default template project are treated as no project, which disables
    // the action.
    return currentProject != null && !currentProject.isDisposed() && !currentProject.isDefault() ? currentProject : null;
  }

  public static void refreshConfigAndLockFiles(@NotNull VirtualFile configFile, @Nullable Runnable afterRefresh) {
    // refresh the parent directory, then the lock and config files
    final VirtualFile parent = configFile.getParent();
    // The parent directory is refreshed first and asynchronously, so that a newly created
    // composer.lock can be found by findChild in the callback. The config file and the lock file,
    // if present, are then refreshed asynchronously and without recursion. afterRefresh, which may
    // be null, runs after that second refresh.
    parent.refresh(true, false, () -> {
      ArrayList<VirtualFile> files = new ArrayList<>();
      VirtualFile lockFile = parent.findChild("composer.lock");
      if (lockFile != null) {
        files.add(lockFile);
      }
      files.add(configFile);
      LocalFileSystem.getInstance().refreshFiles(files, true, false, afterRefresh);
    });
  }
}
