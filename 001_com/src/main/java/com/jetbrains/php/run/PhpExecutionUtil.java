/*
 * Runs PHP-related processes and prepares the helper scripts that PHP run support needs.
 * getProcessOutput sends command lines for remote interpreters to the remote interpreter manager.
 * It runs local command lines under a modal progress task and carries any ExecutionException out
 * of the background lambda through a Ref. Helper scripts are read as classpath resources under
 * "scripts/" and written into the system temp directory by getScriptFile, inside a write action on
 * the dispatch thread; their names get the "ide-" prefix unless the caller opts out. When the
 * php.scripts.path system property is set, getHelperScriptFile first looks for an existing file in
 * that directory.
 */
package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.ResourceUtil;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.run.filters.PhpErrorMessageFilter;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.php.run.filters.VarDumpFileFilter;
import com.jetbrains.php.run.filters.XdebugCallStackFilter;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExecutionUtil {
  private static final Logger LOG = Logger.getInstance(PhpExecutionUtil.class);

  /**
   * Put in front of helper script names when they are copied to the temp directory, so "foo.php"
   * is written as "ide-foo.php".
   */
  public static final String IDE_HELPER_SCRIPT_PREFIX = "ide-";

  private PhpExecutionUtil() {
  }

  @NotNull
  public static ProcessOutput getProcessOutput(@NotNull final Project project,
                                               @Nullable PhpSdkAdditionalData data,
                                               @NotNull final GeneralCommandLine commandLine,
                                               @NlsContexts.ProgressTitle @NotNull final String title,
                                               @Nullable JComponent parent,
                                               final int timeout) throws ExecutionException {
    // Remote SDK data skips the local progress runner entirely, so the timeout argument is not
    // used on this path; an interruption of the remote run is rethrown as an ExecutionException.
    if (data instanceof RemoteSdkAdditionalData) {
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();

      // A null manager means remote interpreter support is not available, so the call fails with
      // that message instead of running locally.
      if (manager == null) {
        throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
      }

      final ProcessOutput processOutput;
      try {
        processOutput = manager.getProcessOutput(project, data, commandLine, title, parent);
      }
      catch (InterruptedException e) {
        throw new ExecutionException(e);
      }
      return processOutput;
    }

    // The lambda given to runProcessWithProgressSynchronously cannot throw the checked
    // ExecutionException, so the result and the failure are both passed back to this thread
    // through these Refs.
    final Ref<ExecutionException> exception = new Ref<>(null);
    final Ref<ProcessOutput> outputRef = new Ref<>(null);

    ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
      try {
        final CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
        final ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
        // With a progress indicator the run is tied to that indicator, and the timeout is applied
        // only when no indicator is present.
        if (indicator != null) {
          outputRef.set(processHandler.runProcessWithProgressIndicator(indicator));
        }
        else {
          outputRef.set(processHandler.runProcess(timeout));
        }
      }
      catch (ExecutionException e) {
        exception.set(e);
        outputRef.set(null);
      }
    }, title, true, project, parent);

    if (!exception.isNull()) {
      throw exception.get();
    }
    return outputRef.get();
  }


  /**
   * A new array of new filter instances is built on each call, all sharing the same project and
   * path mapper.
   */
  public static Filter[] getConsoleMessageFilters(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    return new Filter[]{
      new PhpErrorMessageFilter(project, pathMapper),
      new PhpUnitFilter(project, pathMapper),
      new XdebugCallStackFilter(project, pathMapper),
      new VarDumpFileFilter(project, pathMapper)
    };
  }

  public static void addMessageFilters(@NotNull Project project, @NotNull ConsoleView consoleView, @NotNull PhpPathMapper pathMapper) {
    Filter[] filters = getConsoleMessageFilters(project, pathMapper);
    for (Filter filter : filters) {
      consoleView.addMessageFilter(filter);
    }
  }

  /**
   * Despite the name, the local branch returns the path of the temp file holding the script, not
   * its text; the remote branch returns whatever the SDK's helpers manager gives for the script
   * name.
   */
  public static String loadHelperScriptAndGetText(@NotNull final Project project,
                                                  @NotNull String scriptName,
                                                  @Nullable PhpCommandSettings command,
                                                  @NotNull Class<?> resourceHolder)
    throws ExecutionException {

    if (command != null && command.isRemote()) {
      // remote interpreter
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager == null) {
        throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
      }

      try {
        final PhpSdkAdditionalData data = command.getAdditionalData();
        // Remote commands are required to carry additional SDK data, because the helpers manager
        // is chosen from it.
        assert data != null;

        return PhpSdkHelpersManager.getHelpersManager(data).getHelperScript(project, scriptName, null, resourceHolder);
      }
      catch (InterruptedException e) {
        throw new ExecutionException(e);
      }
    }
    else {
      // local interpreter
      try {
        // A failure to read the resource is rethrown as an unchecked RuntimeException, not as the
        // declared ExecutionException.
        String helper = ResourceUtil.loadText(resourceHolder.getClassLoader().getResourceAsStream("scripts/" + scriptName));
        return getScriptFile(PhpExecutionUtil.getHelperScriptFileName(scriptName), helper).getPath();
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Writes the text into the temp directory under the given name, replacing the content of any
   * existing file with that name, and returns the file. invokeAndWait blocks the caller until the
   * write action has run on the dispatch thread. An IOException is rethrown as an
   * ExecutionException that carries only its message.
   */
  @NotNull
  public static VirtualFile getScriptFile(@NotNull final String scriptFileName, @NotNull final String scriptText)
    throws ExecutionException {
    final Ref<IOException> error = new Ref<>();
    final Ref<VirtualFile> scriptVirtualFile = new Ref<>();

    final Runnable runnable = () -> ApplicationManager.getApplication().runWriteAction(() -> {
      // Refreshing makes the temp directory visible to the virtual file system even if it was not
      // yet known to it.
      VirtualFile tempDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(FileUtil.getTempDirectory());
      LOG.assertTrue(tempDir != null);
      try {
        VirtualFile virtualFile = tempDir.findOrCreateChildData(PhpExecutionUtil.class, scriptFileName);
        if (virtualFile == null) {
          throw new IOException("Can't create file " + scriptFileName);
        }
        VfsUtil.saveText(virtualFile, scriptText);
        scriptVirtualFile.set(virtualFile);
      }
      catch (IOException e) {
        error.set(e);
      }
    });
    ApplicationManager.getApplication().invokeAndWait(runnable);
    if (!error.isNull()) {
      throw new ExecutionException(error.get().getMessage());
    }

    VirtualFile result = scriptVirtualFile.get();
    LOG.assertTrue(result != null);

    return result;
  }

  public static String getHelperScriptText(@NotNull final String helperScriptName, @NotNull Class<?> resourceHolder) {
    try {
      ClassLoader classLoader = resourceHolder.getClassLoader();
      // A missing resource makes requireNonNull throw NullPointerException before loadText runs,
      // so it never appears as an IOException.
      return ResourceUtil.loadText(Objects.requireNonNull(classLoader.getResourceAsStream("scripts/" + helperScriptName)));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @NotNull
  public static VirtualFile getHelperScriptFile(@NotNull final String helperScriptName)
    throws ExecutionException {
    return getHelperScriptFile(helperScriptName, true, PhpExecutionUtil.class);
  }

  @NotNull
  public static VirtualFile getHelperScriptFile(@NotNull final String helperScriptName,
                                                boolean withPrefix,
                                                @NotNull Class<?> resourceHolder)
    throws ExecutionException {

    // The override directory is searched for the bare script name without the prefix. The
    // directory itself must exist (asserted), but a missing child falls through to the temp copy.
    final String scriptsPath = System.getProperty("php.scripts.path");
    if (scriptsPath != null) {
      final String absoluteScriptsPath = new File(scriptsPath).getAbsolutePath();
      final VirtualFile scriptsDirectory = LocalFileSystem.getInstance().findFileByPath(absoluteScriptsPath);
      LOG.assertTrue(scriptsDirectory != null);
      VirtualFile helperScriptFile = scriptsDirectory.findChild(helperScriptName);
      if (helperScriptFile != null) {
        return helperScriptFile;
      }
    }

    // The fallback copies the resource text to the temp directory on every call, overwriting any
    // earlier copy.
    return getScriptFile(getHelperScriptFileName(helperScriptName, withPrefix),
                         getHelperScriptText(helperScriptName, resourceHolder));
  }

  @NotNull
  public static String getHelperScriptFileName(@NotNull String helperScriptName) {
    return getHelperScriptFileName(helperScriptName, true);
  }

  @NotNull
  public static String getHelperScriptFileName(@NotNull String helperScriptName, boolean withPrefix) {
    return (withPrefix ? IDE_HELPER_SCRIPT_PREFIX : "") + helperScriptName;
  }

  @NotNull
  public static String getHelperScriptFilePath(@NotNull String helperScriptName) {
    // Only builds the path string and never creates the file; the prefix is always applied, so a
    // temp directory "/tmp" and "x.php" give "/tmp/ide-x.php".
    return FileUtil.getTempDirectory() + File.separator + getHelperScriptFileName(helperScriptName);
  }
}
