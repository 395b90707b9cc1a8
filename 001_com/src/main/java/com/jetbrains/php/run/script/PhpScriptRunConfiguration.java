/*
 * Defines the run configuration for executing a single PHP script file, with its settings bean
 * holding the script path, script parameters and shared command-line settings. The path is
 * converted by PhpConfigurationUtil when the settings are serialized and deserialized.
 * checkConfiguration validates the path and command-line settings, and fillCommandSettings turns
 * the settings into a PhpCommandSettings for both plain and debug runs. Interpreter lookup is
 * delegated to PhpScriptDebugRunner.getInterpreter, and the script path is registered so
 * refactorings can rewrite it.
 */
package com.jetbrains.php.run.script;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.util.ProgramParametersConfigurator;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.PhpCommandLineRunConfiguration;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationExtensionsManager;
import com.jetbrains.php.run.PhpRunConfigurationSettings;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpScriptRunConfiguration extends PhpCommandLineRunConfiguration<PhpScriptRunConfiguration.Settings>
  implements LocatableConfiguration {

  /**
   * Serialized settings bean; getters carry the XML attribute names under which values are stored.
   */
  public static class Settings implements PhpRunConfigurationSettings {

    private String myPath = null;
    private String myScriptParameters = null;
    private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

    @Attribute("path")
    @Nullable
    @NlsSafe
    public String getPath() {
      return myPath;
    }

    public void setPath(@Nullable String path) {
      // StringUtil.nullize turns an empty string into null, so code elsewhere need test only for
      // null.
      myPath = StringUtil.nullize(path);
    }

    /**
     * @return php script parameters as a single string, or null
     */
    @Attribute("scriptParameters")
    @Nullable
    public String getScriptParameters() {
      return myScriptParameters;
    }

    public void setScriptParameters(@NotNull String scriptParameters) {
      // Empty parameters are stored as null, so no attribute is written for them.
      myScriptParameters = StringUtil.nullize(scriptParameters);
    }

    @NotNull
    @Property(surroundWithTag = false)
    public PhpCommandLineSettings getCommandLineSettings() {
      return myCommandLineSettings;
    }

    public void setCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) {
      myCommandLineSettings = commandLineSettings;
    }

    /**
     * The env-file, working-directory accessors all delegate to myCommandLineSettings, so these
     * values live in one place.
     */
    @Override
    public @NotNull List<String> getEnvFilePaths() {
      return myCommandLineSettings.getEnvFiles();
    }

    @Override
    public void setEnvFilePaths(@NotNull List<String> strings) {
      myCommandLineSettings.setEnvFiles(strings);
    }

    @Override
    public @Nullable String getWorkingDirectory() {
      return myCommandLineSettings.getWorkingDirectory();
    }

    @Override
    @Transient
    public void setWorkingDirectory(@Nullable String workingDirectory) {
      myCommandLineSettings.setWorkingDirectory(workingDirectory);
    }
  }

  public PhpScriptRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  @NotNull
  protected Settings createSettings() {
    return new Settings();
  }

  @Override
  protected void fixSettingsAfterDeserialization(@NotNull Settings settings) {
    // Inverse of fixSettingsBeforeSerialization, so a path read back from storage matches the one
    // that was saved.
    settings.setPath(PhpConfigurationUtil.deserializePath(settings.getPath()));
  }

  @Override
  protected void fixSettingsBeforeSerialization(@NotNull Settings settings) {
    settings.setPath(PhpConfigurationUtil.serializePath(settings.getPath()));
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    final PhpScriptRunConfigurationEditor editor =
        new PhpScriptRunConfigurationEditor(getProject());
    // The extension editors get the interpreter from the editor's current selection rather than
    // from the saved settings.
    return PhpRunConfigurationExtensionsManager.getInstance().addExtensionEditor(editor, this, editor::getInterpreter);
  }

  public void checkConfiguration() throws RuntimeConfigurationException {
    final Settings params = getSettings();
    String scriptPath = params.getPath();

    final PhpInterpreter interpreter = getInterpreter();

    // the script file is only required to exist locally for non-remote interpreters
    if (scriptPath == null || (PhpRunUtil.findFile(scriptPath) == null && interpreter != null && !interpreter.isRemote())) {
      throw new RuntimeConfigurationError(PhpBundle.message("validation.value.is.not.specified.or.invalid", "file"));
    }

    // The interpreter name passed here comes from the same settings object as the command-line
    // settings.
    PhpRunUtil.checkCommandLineSettings(getProject(), params.getCommandLineSettings(), getSettings().getCommandLineSettings()
      .getInterpreterSettings().getInterpreterName());
  }

  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  @Override
  public void fillCommandSettings(@NotNull Map<String, String> env, @NotNull PhpCommandSettings command) throws ExecutionException {
    Settings settings = getSettings();

    String path = settings.getPath();
    // Assumes the path is set, as checkConfiguration rejects a null path.
    assert path != null;
    // The script's folder is the fallback working directory, e.g. "/app/bin/run.php" gives
    // "/app/bin".
    String defaultWorkingDir = PathUtil.getParentPath(path);
    command.setScript(path, true);
    command.importCommandLineSettings(settings.getCommandLineSettings(), defaultWorkingDir);
    command.addEnvs(env);
    // Macros in the parameter string are expanded, then it is split into separate arguments
    // respecting quotes, e.g. a "b c" yields two arguments, a and b c.
    command.addArguments(ProgramParametersConfigurator.expandMacrosAndParseParameters(settings.getScriptParameters()));
  }

  @Override
  protected Filter[] getConsoleMessageFilters(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    return PhpExecutionUtil.getConsoleMessageFilters(project, pathMapper);
  }

  @Override
  public String suggestedName() {
    String path = getSettings().getPath();
    // Names the configuration after the script file, e.g. "/app/bin/run.php" gives "run.php"; with
    // no path no name is suggested.
    return StringUtil.isNotEmpty(path) ? PathUtil.getFileName(path) : null;
  }

  @Override
  protected @NotNull List<PhpRefactoringListenerRunConfiguration.PhpRefValue<String>> getPathsToUpdate() {
    List<PhpRefactoringListenerRunConfiguration.PhpRefValue<String>> pathsToUpdate = super.getPathsToUpdate();

    // Exposes the script path to refactorings so moving or renaming the file updates it; writes go
    // through setPath, so an empty new value is stored as null.
    pathsToUpdate.add(new PhpRefactoringListenerRunConfiguration.PhpRefValue<String>() {
      @Override
      public @Nullable String getValue() {
        return PhpScriptRunConfiguration.this.getSettings().getPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        PhpScriptRunConfiguration.this.getSettings().setPath(newValue);
      }
    });

    return pathsToUpdate;
  }

  @Override
  public PhpInterpreter getInterpreter() {
    // Uses the same resolution as the debug runner, so validation here and debug execution pick
    // the same interpreter.
    return PhpScriptDebugRunner.getInterpreter(myProject, getSettings().getCommandLineSettings());
  }
}
