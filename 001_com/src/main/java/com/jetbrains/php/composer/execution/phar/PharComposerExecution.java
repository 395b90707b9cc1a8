/*
 * Runs Composer by starting a PHP interpreter on a phar file, either locally or through the remote
 * interpreter manager. It also stores the phar path and interpreter id as a "phar" XML element.
 * createProcessHandler first resolves the interpreter through getInterpreter, which falls back to
 * the project interpreter when no id is set. For a remote interpreter, it maps both the phar path
 * and the working directory to remote paths before building the command. save and load carry only
 * pharPath and interpreterId, so shouldDownload comes back as false after a reload.
 */
package com.jetbrains.php.composer.execution.phar;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.AbstractPathMapper;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerExecutionException;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerExecutorStatProvider;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PharComposerExecution implements ComposerExecution, ComposerExecutorStatProvider {
  private static final String ROOT_TAG_NAME = "phar";
  private static final String PHAR_PATH_ATTRIBUTE = "pharPath";
  private static final String INTERPRETER_ID_ATTRIBUTE = "interpreterId";


  /**
   * Never null, because the constructor turns a null path into an empty string; equals relies on
   * this when it calls equals on it directly.
   */
  @NotNull private String pharPath;
  /**
   * Null means "use the project's configured interpreter" rather than a specific one.
   */
  @Nullable private final String interpreterId;
  /**
   * Compared in equals and hashCode but not written by save.
   */
  private boolean shouldDownload;

  public PharComposerExecution() {
    this(null, "", false);
  }

  public PharComposerExecution(@Nullable String interpreterId, @Nullable String pharPath, boolean shouldDownload) {
    this.interpreterId = interpreterId;
    this.pharPath = StringUtil.notNullize(pharPath);
    this.shouldDownload = shouldDownload;
  }

  @NotNull
  @Override
  public ProcessHandler createProcessHandler(@NotNull Project project, String workingDir, @NotNull List<String> command, @NotNull String commandText) throws ExecutionException {
    PhpInterpreter interpreter = getInterpreter(project);
    if (interpreter == null) {
      throw new ExecutionException(PhpBundle.message("failed.to.find.interpreter"));
    }
    // Remote interpreters see a different file system, so every local path handed to them must be
    // converted through the interpreter's path mappings first.
    if (interpreter.isRemote()) {
      PhpRemoteInterpreterManager instance = PhpRemoteInterpreterManager.getInstance();
      if (instance == null) {
        throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
      }

      PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
      PathMappingSettings mappings = instance.createPathMappings(project, data);
      List<PathMappingSettings.PathMapping> pathMappings = mappings.getPathMappings();
      // convertToRemote yields null when no mapping covers the path. The user then gets an
      // unmapped-path message instead of a command pointing at a local path.
      String remotePharPath = AbstractPathMapper.convertToRemote(pharPath, pathMappings);
      if (remotePharPath == null) {
        ArrayList<Pair<String, ? extends HyperlinkInfo>> message = ComposerUtils.createUnmappedMessage(pharPath, "Phar path");
        throw new ComposerExecutionException(message);
      }

      String remoteWorkingDir = AbstractPathMapper.convertToRemote(workingDir, pathMappings);
      if (remoteWorkingDir == null) {
        ArrayList<Pair<String, ? extends HyperlinkInfo>> message = ComposerUtils.createUnmappedMessage(workingDir, "Working directory");
        throw new ComposerExecutionException(message);
      }

      // Arguments end up as remote phar path, the Composer arguments, then "-d" and the remote
      // working directory. For example, command ["install"] gives [remotePhar, "install", "-d",
      // remoteDir], so Composer also runs in the mapped directory.
      PhpCommandSettings phpCommand = new PhpCommandSettingsBuilder(project, interpreter).build();
      phpCommand.setWorkingDir(remoteWorkingDir);
      phpCommand.addArgument(remotePharPath);
      for (String params : command) {
        phpCommand.addArgument(params);
      }

      phpCommand.addArgument("-d");
      phpCommand.addArgument(remoteWorkingDir);
      try {
        // Whether a pseudo-terminal is used follows PtyCommandLine.isEnabled(). An interruption
        // while starting the remote process is reported as an ExecutionException.
        return instance.getRemoteProcessHandler(project, data, phpCommand.createGeneralCommandLine(PtyCommandLine.isEnabled()), true);
      }
      catch (InterruptedException e) {
        throw new ExecutionException(PhpBundle.message("failed.to.run.interpreter"), e);
      }
    }
    else {
      // The phar path must come first so PHP runs it as the script. For example, command
      // ["require", "a/b"] becomes [pharPath, "require", "a/b"].
      String[] parameters = new String[command.size() + 1];
      parameters[0] = pharPath;
      for (int i = 0; i < command.size(); ++i) {
        parameters[i + 1] = command.get(i);
      }
      // The interpreter's custom php.ini, if set, is passed as "-c <ini>". Otherwise no ini option
      // is added.
      String[] customIniPath = interpreter.getCustomIni() != null ? new String[]{"-c", interpreter.getCustomIni()} : null;
      String phpPath = StringUtil.notNullize(interpreter.getPathToPhpExecutable());
      // The factory builds a killable handler with soft kill turned off, so destroyProcess from
      // cancelProcess ends the process without a soft-termination step.
      OSProcessHandler processHandler = ScriptRunnerUtil.execute(phpPath, workingDir, null, parameters, null, commandLine -> {
        KillableColoredProcessHandler killableColoredProcessHandler = new KillableColoredProcessHandler(commandLine);
        killableColoredProcessHandler.setShouldKillProcessSoftly(false);
        return killableColoredProcessHandler;
      }, customIniPath, true);
      return processHandler;
    }
  }

  @Nullable
  private PhpInterpreter getInterpreter(@NotNull Project project) {
    if (interpreterId == null) {
      return PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    }
    return PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
  }

  @Override
  public void cancelProcess(@NotNull ProcessHandler handler) {
    handler.destroyProcess();
  }

  @Override
  public ComposerExecution addPharDownloadPath(@Nullable String pharDownloadPath) {
    // Returns a new execution rather than changing this one. It keeps the interpreter id, takes
    // the given path and resets shouldDownload to false.
    return new PharComposerExecution(interpreterId, pharDownloadPath, false);
  }

  @Override
  @Nullable
  public String getInterpreterId() {
    return interpreterId;
  }

  @Override
  public boolean isWellConfigured(@NotNull Project project, boolean quick) {
    // A quick check only validates the phar path. A full check also requires that the interpreter
    // can be resolved.
    if (!ComposerDataService.isWellConfigured(pharPath)) {
      return false;
    }
    if (quick) {
      return true;
    }

    return getInterpreter(project) != null;
  }

  @NotNull
  public String getPharPath() {
    return pharPath;
  }

  public void setPharPath(@NotNull String pharPath) {
    this.pharPath = pharPath;
  }

  public boolean isShouldDownload() {
    return shouldDownload;
  }

  public void setShouldDownload(boolean shouldDownload) {
    this.shouldDownload = shouldDownload;
  }

  @Override
  public boolean isConfigured() {
    return !StringUtil.isEmptyOrSpaces(getPharPath());
  }

  @Override
  public boolean isDefault() {
    // Default means a non-blank phar path used with the project's own interpreter.
    return !StringUtil.isEmptyOrSpaces(getPharPath()) && getInterpreterId() == null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PharComposerExecution that = (PharComposerExecution)o;

    return isShouldDownload() == that.isShouldDownload() &&
           getPharPath().equals(that.getPharPath()) &&
           Objects.equals(getInterpreterId(), that.getInterpreterId());
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields equals compares, keeping the two consistent.
    return Objects.hash(getPharPath(), getInterpreterId(), isShouldDownload());
  }

  @Override
  @NotNull
  public Element save() {
    // ComposerUtils.writeAttribute receives interpreterId even when it is null, which is the
    // default-interpreter case.
    Element element = new Element(ROOT_TAG_NAME);
    ComposerUtils.writeAttribute(element, PHAR_PATH_ATTRIBUTE, pharPath);
    ComposerUtils.writeAttribute(element, INTERPRETER_ID_ATTRIBUTE, interpreterId);
    return element;
  }

  @Nullable
  public static PharComposerExecution load(@NotNull Element element) {
    if (!ROOT_TAG_NAME.equals(element.getName())) {
      return null;
    }
    String pharPath = element.getAttributeValue(PHAR_PATH_ATTRIBUTE);
    String interpreterId = element.getAttributeValue(INTERPRETER_ID_ATTRIBUTE);
    return new PharComposerExecution(interpreterId, pharPath, false);
  }
}
