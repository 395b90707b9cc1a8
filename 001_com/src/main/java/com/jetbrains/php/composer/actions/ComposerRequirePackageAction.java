/*
 * Builds and runs the Composer "require" command for one package, optionally as a dev dependency.
 * The instance side keeps the package name and dev flag; doPerformAction delegates to the instance
 * createExecutor, which looks up the project's Composer execution and the matching require
 * options, then calls the static createExecutor. The static factory returns an anonymous executor
 * that supplies the command words, titles and log summaries, and refreshes the vendor directory
 * once the command finishes. Action statistics are only recorded when a place is given.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerRequirePackageAction extends ComposerAbstractAction {

  public static final String COMMAND_NAME = "require";

  private final String myPackageName;
  private final boolean myDevMode;

  /**
   * The package name is stored exactly as given and later becomes the second word of the command,
   * so it should already be a Composer package identifier.
   */
  public ComposerRequirePackageAction(String packageName, boolean devMode) {
    myPackageName = packageName;
    myDevMode = devMode;
  }

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile composerJson, @NotNull String place) {
    ComposerCommandExecutor commandExecutor = createExecutor(project, composerJson, place);
    commandExecutor.execute();
  }

  @Override
  public String getCommand() {
    return COMMAND_NAME;
  }

  /**
   * Instance entry point that reuses this action's package and dev flag. It always passes false
   * for saveCommand, and it forwards a null place through, which disables statistics.
   */
  @NotNull
  public ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                @NotNull VirtualFile composerJson,
                                                @Nullable String place) {
    return createExecutor(project, myPackageName, ComposerDataService.getInstance(project).getComposerExecution(), composerJson,
                          ComposerOptionsManager.getRequireCommandLineOptions(myDevMode), place, false);
  }

  /**
   * Besides the places the base class accepts, the action may also be triggered from a place named
   * "Notification".
   */
  @Override
  protected boolean isAllowedPlace(@Nullable String place) {
    return super.isAllowedPlace(place) || Objects.equals(place, "Notification"); //NON-NLS
  }

  @NotNull
  public static ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                       @NotNull String packageName,
                                                       @NotNull ComposerExecution composerExecution,
                                                       @NotNull VirtualFile composerJson,
                                                       @Nullable String commandLineOptions,
                                                       @Nullable String place,
                                                       boolean saveCommand) {
    ComposerActionStatistics actionStatistics = null;

    // Without a place there is nothing to attribute the run to, so the executor is created with
    // null statistics.
    if (place != null) {
      actionStatistics = ComposerActionStatistics.create(ComposerActionStatistics.Action.REQUIRE, place);
    }

    return new ComposerActionCommandExecutor.WithConfig(project, composerExecution, composerJson, commandLineOptions,
                                                        actionStatistics,
                                                        true, saveCommand) {
      @NotNull
      @Override
      protected List<String> getBasicCommand() {
        // Only the command words are listed here; the options are handed to the constructor
        // separately. For package "vendor/lib" this yields ["require", "vendor/lib"].
        return List.of(COMMAND_NAME, packageName);
      }

      @Override
      protected @Nls String getProgressTitle() {
        return PhpBundle.message("framework.composer.require.task.title", packageName);
      }

      @Override
      protected @NlsSafe String getActionName() {
        return PhpBundle.message("framework.composer.require.action.name");
      }

      @Override
      protected boolean handleAfterCommandExecution(boolean commandExecutionResult) {
        // The vendor directory is refreshed whether or not the command succeeded, and the success
        // flag is returned unchanged.
        ComposerUtils.refreshVendorDir(composerJson);
        return commandExecutionResult;
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        return null;
      }

      @Override
      @Nls(capitalization = Nls.Capitalization.Title)
      @NotNull
      protected String getTaskTitle() {
        return PhpBundle.message("composer.require.package.task.title");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // Uses the executor's own myComposerJson and myProject fields for the file link, producing
        // text such as "vendor/lib successfully installed for composer.json.".
        return new ComposerLogMessageBuilder.SummaryMessage().appendText(packageName)
          .appendText(" successfully installed for ").appendFileLink(myComposerJson, myProject)
          .appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        // Mirrors the success text, e.g. "Failed to install vendor/lib package for
        // composer.json.".
        return new ComposerLogMessageBuilder.SummaryMessage()
          .appendText("Failed to install ").appendText(packageName)
          .appendText(" package for ").appendFileLink(myComposerJson, myProject).appendText(".");
      }
    };
  }
}
