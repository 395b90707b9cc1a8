/*
 * Run configuration that executes a named composer script. New settings default to the project's
 * configured composer.json path, and checkConfiguration rejects an invalid path or an empty script
 * name. getState resolves that path to a file and passes it to createState. On execution, the
 * returned state checks project trust and the composer setup, then builds the command from the
 * script name and parsed parameters. It starts the process in the file's directory and returns it
 * together with an attached console.
 */
package com.jetbrains.php.composer.run;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.execution.ParametersListUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerJsonForm;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.run.PhpRunConfiguration;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerScriptRunConfiguration extends PhpRunConfiguration<ComposerScriptRunConfigurationSettings> {

  protected ComposerScriptRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, @NotNull String name) {
    super(project, factory, name);
  }

  @Override
  @NotNull
  protected ComposerScriptRunConfigurationSettings createSettings() {
    final ComposerScriptRunConfigurationSettings settings = new ComposerScriptRunConfigurationSettings();
    // A new configuration starts with the project's composer.json path, so the path field isn't
    // blank by default.
    settings.setPathToComposerJson(ComposerDataService.getInstance(getProject()).getConfigPath());
    return settings;
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new ComposerScriptRunConfigurationEditor(getProject());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    ComposerScriptRunConfigurationSettings settings = getSettings();
    // The path is checked before the script name, so a bad path is reported even when the script
    // is missing as well.
    ValidationInfo validationInfo = ComposerJsonForm.validateComposerJsonPath(settings.getPathToComposerJson(), null, getProject());
    if (validationInfo != null) {
      throw new RuntimeConfigurationError(validationInfo.message);
    }

    // isEmpty treats both null and "" as no script.
    if (StringUtil.isEmpty(settings.getScript())) {
      throw new RuntimeConfigurationError(PhpBundle.message("framework.composer.run.script.missing"));
    }
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    final ComposerScriptRunConfigurationSettings settings = getSettings();
    String pathToComposerJson = settings.getPathToComposerJson();

    // Passing true refreshes the file system first, so a file created outside the IDE is still
    // found; a missing file fails here before any state is built.
    VirtualFile configFile = VfsUtil.findFileByIoFile(new File(pathToComposerJson), true);
    if (configFile == null) {
      throw new ExecutionException(PhpBundle.message("framework.composer.file.0.is.not.found", pathToComposerJson));
    }

    return createState(settings, configFile);
  }

  /**
   * Takes an already resolved config file, so a state can be built without getState's lookup; the
   * checks run only when execute is called.
   */
  @NotNull
  public RunProfileState createState(@NotNull final ComposerScriptRunConfigurationSettings settings,
                                     @NotNull final VirtualFile configFile) {
    return new RunProfileState() {
      @Override
      public ExecutionResult execute(Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
        final Project project = getProject();
        // Returning null means nothing is started: an untrusted project, or a user who doesn't
        // supply a valid composer setup, ends the run here.
        if (ComposerUtils.isProjectUntrusted(project)) return null;

        ComposerDataService service = ComposerDataService.getInstance(project);
        if (!service.askForValidConfigurationIfNeeded()) return null;

        final List<String> command = collectCommand(settings);

        final ComposerExecution composerExecution = service.getComposerExecution();
        // Composer runs in the directory that holds the chosen composer.json.
        final String workingDirectory = configFile.getParent().getPath();

        // The last argument is the command joined with spaces, e.g. elements x and --y give "x
        // --y".
        final ProcessHandler processHandler =
          composerExecution.createProcessHandler(project, workingDirectory, command, StringUtil.join(command, " "));

        final ConsoleViewImpl console = new ConsoleViewImpl(project, true);
        console.attachToProcess(processHandler);

        // Pairing the console with the handler lets the runner show output and control the
        // process.
        return new DefaultExecutionResult(console, processHandler);
      }
    };
  }

  @NotNull
  private static List<String> collectCommand(@NotNull final ComposerScriptRunConfigurationSettings settings) {
    String parameters = settings.getCommandLineParameters();
    // Null parameters give no options; otherwise ParametersListUtil splits on whitespace and
    // honours quotes, so -v "a b" becomes -v and a b.
    final List<String> options = parameters == null ? Collections.emptyList() : ParametersListUtil.parse(parameters);

    // The script name and the parsed options are combined by ComposerUtils into the final command
    // list.
    return ComposerUtils.getRunScriptCommand(settings.getScript(), options);
  }
}
