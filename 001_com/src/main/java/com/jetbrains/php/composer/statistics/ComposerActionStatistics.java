/*
 * Logs Composer actions to the usage statistics collector. Callers either log at once through the
 * static reportAction, or use create to pair an action with a place and later call report, which
 * logs that pair at most once per instance.
 */
package com.jetbrains.php.composer.statistics;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public final class ComposerActionStatistics {
  @NotNull private final Action action;
  @NotNull private final String place;
  /**
   * Starts false and is set after the first report, so further report calls on the same instance
   * log nothing.
   */
  private boolean isReported;

  public static ComposerActionStatistics create(@NotNull Action action, @NotNull String place) {
    return new ComposerActionStatistics(action, place);
  }

  private ComposerActionStatistics(@NotNull Action action, @NotNull String place) {
    this.action = action;
    this.place = place;
  }

  public void report(@NotNull Project project) {
    if (!isReported) {
      reportAction(action, place, project);
      isReported = true;
    }
  }

  public static void reportAction(@NotNull Action action, @NotNull String place, @NotNull Project project) {
    // Place comes before action to match the argument order of the event's EventId2<String,
    // Action> type.
    ComposerActionEventsCollector.ACTION_INVOKED.log(project, place, action);
  }

  public enum Action {
    INIT("init"),
    ADD_DEPENDENCY_DIALOG_SHOWN("addDependencyDialogShown"),
    CREATE_PROJECT("create-project"),
    CLEAR_CACHE("clear-cache"),
    DIAGNOSE("diagnose"),
    DUMP_AUTOLOAD("dump-autoload"),
    INSTALL("install"),
    UPDATE_ALL("updateAll"),
    LICENSES("licenses"),
    SELF_UPDATE("self-update"),
    STATUS("status"),
    VALIDATE("validate"),
    UPDATE_PACKAGE("updatePackage"),
    UPDATE_DRY_RUN("updateDryRun"),
    REQUIRE("require"),
    REMOVE("remove"),
    RUN_SCRIPT_FROM_CONTEXT("runScriptFromContext"),
    CREATE_RUN_CONFIG_FROM_CONTEXT("createRunConfigFromContext"),
    EDIT_RUN_CONFIG_FROM_CONTEXT("editRunConfigFromContext");

    /**
     * This is the value the collector logs, e.g. CREATE_PROJECT logs "create-project" while
     * UPDATE_ALL logs "updateAll".
     */
    private final String myText;

    Action(String text) {myText = text;}

    public String getText() {
      return myText;
    }
  }
}
