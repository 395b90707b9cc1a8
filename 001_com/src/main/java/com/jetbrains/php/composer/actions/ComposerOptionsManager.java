/*
 * Builds and stores command-line option strings for Composer commands. Install and require options
 * are assembled from fixed constants, using a project flag for install. Options for each Command
 * value are read and written through PropertiesComponent, at project level when a project is given
 * and at application level otherwise. getCommandLineOptions and setCommandLineOptions both
 * validate their arguments with checkNecessaryDataProvided and build the same key with getKey. As
 * a result, a read with the same command, file and project finds what a write stored.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerDataService;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerOptionsManager {
  @NonNls public static final String DEFAULT_COMMAND_LINE_OPTIONS = "--no-interaction";
  @NonNls public static final String IGNORE_PLATFORM_REQS = "--ignore-platform-reqs";
  @NonNls public static final String DEV_MODE = "--dev";
  @NonNls public static final String DEFAULT_VERBOSE_COMMAND_LINE_OPTIONS = "--no-interaction --ansi --verbose";

  /**
   * Each constant carries a key prefix, whether a file and a project must be supplied, and default
   * options used when nothing is stored.
   */
  public enum Command {
    ADD_DEPENDENCY("addDependency", true, true, "--no-progress --no-interaction --ansi"),
    CREATE_PROJECT("install", false, false, "--no-install --keep-vcs --no-progress --no-interaction --ansi"),
    DUMP_AUTOLOAD("dumpAutoload", true, true, "--no-progress --no-interaction --ansi --verbose"),
    VALIDATE("validate", true, true, "--no-interaction --ansi --verbose --no-check-publish --with-dependencies");

    /**
     * The name is used only as the property key prefix. For example, CREATE_PROJECT uses the
     * prefix "install".
     */
    private final String myName;
    // the following flags signal whether the data necessary to construct the key is present:
    private final boolean myNeedsConfig;
    private final boolean myNeedsProject;
    @NotNull private final String myDefaultValue;

    Command(String name, boolean needsConfig, boolean needsProject, @NotNull String defaultValue) {
      myName = name;
      myNeedsConfig = needsConfig;
      myNeedsProject = needsProject;
      myDefaultValue = defaultValue;
    }

    public String getName() {
      return myName;
    }

    public boolean needsConfig() {
      return myNeedsConfig;
    }

    public boolean needsProject() {
      return myNeedsProject;
    }

    public @NotNull String getDefaultValue() {
      return myDefaultValue;
    }
  }

  private ComposerOptionsManager() {
  }

  public static @NotNull String getCommandLineOptions(@Nullable Project project,
                                                      @NotNull Command command,
                                                      @Nullable VirtualFile composerJsonParent) {
    // These are Java assertions, so they only fire when assertions are enabled. Otherwise,
    // mismatched arguments silently select a different key or storage level.
    checkNecessaryDataProvided(command, composerJsonParent, project);

    String key = getKey(command, composerJsonParent);
    // If nothing is stored under the key, the command's default options are returned.
    return getProperties(project).getValue(key, command.getDefaultValue());
  }

  public static String getInstallCommandLineOptions(@Nullable Project project) {
    return getInstallCommandLineOptions(project, false);
  }

  public static String getInstallCommandLineOptions(@Nullable Project project, boolean verboseOutput) {
    // For example, verboseOutput false with the project flag set gives "--no-interaction
    // --ignore-platform-reqs". A null project gives just the base string.
    String result = verboseOutput ? DEFAULT_VERBOSE_COMMAND_LINE_OPTIONS : DEFAULT_COMMAND_LINE_OPTIONS;
    if (project == null) {
      return result;
    }

    boolean requirePlatformReqs = ComposerDataService.getInstance(project).isRequirePlatformReqs();
    return requirePlatformReqs ? result + " " + IGNORE_PLATFORM_REQS : result;
  }

  public static String getRequireCommandLineOptions(boolean devRequired) {
    String result = DEFAULT_COMMAND_LINE_OPTIONS;
    // For example, devRequired true gives "--no-interaction --dev".
    return devRequired ? result + " " + DEV_MODE : result;
  }

  private static String getKey(@NotNull Command command, @Nullable VirtualFile composerJson) {
    // For example, VALIDATE with a file whose canonical path is /p/composer.json gives "validate
    // /p/composer.json". CREATE_PROJECT, which takes no file, gives just "install".
    return command.getName() + (composerJson == null ? "" : (" " + composerJson.getCanonicalPath()));
  }

  private static void checkNecessaryDataProvided(@NotNull Command command, @Nullable VirtualFile composerJson,
                                                 @Nullable Project project) {
    // Both checks are equalities, so supplying a file or project that the command does not need
    // also fails, not only omitting one that it needs.
    assert command.needsConfig() == (composerJson != null);
    assert command.needsProject() == (project != null);
  }

  public static void setCommandLineOptions(@Nullable Project project,
                                           @NotNull Command command,
                                           @Nullable VirtualFile composerJsonParent,
                                           @Nullable String commandLineOptions) {
    checkNecessaryDataProvided(command, composerJsonParent, project);

    String resultToSave;
    if (command.getDefaultValue().equals(commandLineOptions)) {
      // null signals that there is no need to store the weak-default value:
      resultToSave = null;
    }
    else {
      // nullize turns an empty string into null, so empty input is treated like "no value" instead
      // of being stored as an empty option string.
      resultToSave = StringUtil.nullize(commandLineOptions);
    }

    PropertiesComponent properties = getProperties(project);
    String key = getKey(command, composerJsonParent);
    // PropertiesComponent.setValue with a default unsets the key when the value is null or equals
    // the default. So default or empty input clears the stored entry, and later reads fall back to
    // getDefaultValue.
    properties.setValue(key, resultToSave, command.myDefaultValue);
  }

  private static @NotNull PropertiesComponent getProperties(@Nullable Project project) {
    // A null project selects application-level properties, which is how commands with needsProject
    // false, such as CREATE_PROJECT, are stored.
    return project == null ? PropertiesComponent.getInstance() : PropertiesComponent.getInstance(project);
  }
}
