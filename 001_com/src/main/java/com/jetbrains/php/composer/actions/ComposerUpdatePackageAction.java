/*
 * Delegates to ComposerUpdateAction.createExecutor, so it shares the log console, vendor refresh
 * and rerun handling of the full update.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Runs Composer update for a single package.
 */
public class ComposerUpdatePackageAction extends ComposerAbstractAction {
  /**
   * Set once in the constructor, then passed to ComposerUtils.getUpdatePackageCommand to build the
   * command list.
   */
  private final @NotNull String myPackageName;

  public ComposerUpdatePackageAction(@NotNull String name) {
    super();
    myPackageName = name;
  }

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull @NonNls String placeForStatistics) {
    // Uses the same install options as the full update, but the statistics are recorded as
    // UPDATE_PACKAGE.
    final ComposerCommandExecutor composerCommandExecutor =
      ComposerUpdateAction.createExecutor(project, configFile, ComposerOptionsManager.getInstallCommandLineOptions(project),
                                          placeForStatistics, ComposerActionStatistics.Action.UPDATE_PACKAGE,
                                          ComposerUtils.getUpdatePackageCommand(myPackageName));

    composerCommandExecutor.execute();
  }

  @Override
  public String getCommand() {
    return "update";
  }
}
