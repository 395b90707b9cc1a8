/*
 * Runs an external quality tool as a formatter on files. invoke first writes the file's editor
 * document to disk so the tool reads current contents. It then builds a process handler, attaches
 * a listener that refreshes the file once the process ends, and starts the process. Handler
 * creation refuses untrusted projects, reads the current configuration, and then either runs the
 * tool path directly or goes through the configuration's interpreter; remote interpreters use
 * PhpRemoteInterpreterManager with path mapping and file transfer. When no handler can be made, a
 * notification offers to open the tool settings or switch the external formatter off.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolReformatFile {
  protected static final Logger LOG = Logger.getInstance(QualityToolReformatFile.class);

  public void invoke(@NotNull Project project, @NotNull PsiFile file) throws IncorrectOperationException {
    FileDocumentManager documentManager = FileDocumentManager.getInstance();
    if (file.getVirtualFile() != null) {
      // The document is read in a non-blocking read action and saved in a write action that waits
      // for completion. This puts unsaved editor changes on disk before the tool starts, so the
      // tool does not format stale contents.
      Document document = ReadAction.nonBlocking(() -> documentManager.getDocument(file.getVirtualFile())).executeSynchronously();
      if (document != null) {
        WriteAction.runAndWait(() -> documentManager.saveDocument(document));
      }
    }

    ProcessHandler handler = getProcessHandler(project, file);
    if (handler != null) {
      // A non-null handler from this class's getProcessHandler implies the file has a virtual
      // file, so the @NotNull constructor argument holds. The listener is added before startNotify
      // so the termination callback is in place.
      handler.addProcessListener(new MyProcessAdapter(file.getVirtualFile(), handler));

      handler.startNotify();
    }
    else {
      // Covers every path that yields null: untrusted project, missing configuration, missing
      // interpreter data, or a failed start.
      notifyAboutProcessCreationProblem(project);
    }
  }

  @Nullable
  public ProcessHandler getProcessHandler(@NotNull Project project, @NotNull PsiFile file) throws IncorrectOperationException {
    final VirtualFile virtualFile = file.getVirtualFile();
    // A file without a virtual file gets no handler, and invoke then shows the notification.
    return virtualFile != null ? getProcessHandler(project, virtualFile) : null;
  }

  /**
   * Overridable hook; both isAvailable and handler creation read the tool path through it.
   */
  protected String getToolPath(QualityToolConfiguration settings) {
    return settings.getToolPath();
  }

  public abstract QualityToolType getQualityToolType();

  /**
   * Runs the tool path itself as the executable, with the options as arguments; a failed start is
   * logged as a warning and gives null.
   */
  private static ProcessHandler getLocalProcessHandler(String workDirectory, List<String> options, String toolPath) {
    GeneralCommandLine cmd = new GeneralCommandLine();
    cmd.setExePath(toolPath);
    cmd.addParameters(options);
    cmd.setWorkDirectory(workDirectory);

    QualityToolProcessCreator.logProcessStart(cmd.getExePath(), workDirectory, true, ArrayUtil.toStringArray(options));
    try {
      return new OSProcessHandler(cmd);
    }
    catch (ExecutionException e) {
      LOG.warn("Can not execute " + toolPath + " with parameters: " + cmd.getPreparedCommandLine(), e);
    }

    return null;
  }

  private ProcessHandler getRemoteProcessHandler(@NotNull final Project project,
                                                 @Nullable String interpreterId,
                                                 String workDirectory,
                                                 List<String> options,
                                                 String toolPath) {
    // Each missing piece (manager, interpreter data, interpreter) returns null.
    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    if (manager == null) {
      return null;
    }
    PhpSdkAdditionalData additionalData =
      PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(interpreterId);
    if (additionalData == null) {
      return null;
    }

    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
    if (interpreter == null) {
      return null;
    }
    if (interpreter.isRemote()) {
      PhpCommandSettings command;
      try {
        String pathToPhpExecutable = interpreter.getPathToPhpExecutable();
        // Example: with a known PHP executable, "C:\tools\fixer" contains a backslash, so PHP runs
        // it as a script with Xdebug options disabled; "/usr/bin/fixer" becomes the command
        // itself.
        if (pathToPhpExecutable != null && toolPath.contains("\\")) {
          command = PhpCommandSettingsBuilder.create(pathToPhpExecutable, manager.createPathMapper(project, additionalData),
                                                     additionalData);
          command.setScript(toolPath);
          QualityToolProcessCreator.disableXDebugOptions(project, interpreter, command);
        }
        else {
          command = PhpCommandSettingsBuilder.create(toolPath, manager.createPathMapper(project, additionalData), additionalData);
        }
      }
      catch (ExecutionException e) {
        LOG.warn("Couldn't create PHP command with remote interpreter");
        return null;
      }

      // The subclass places the options into the command, and Xdebug is switched off through the
      // environment.
      fillArguments(options, command, workDirectory);
      command.addEnv("XDEBUG_MODE", "off");


      // File transfer adjusts the command before the GeneralCommandLine is built from it, so its
      // changes reach the process.
      PhpSdkFileTransfer.getSdkFileTransfer(additionalData).updateCommand(command);
      QualityToolProcessCreator.logProcessStart(toolPath, workDirectory, ArrayUtil.toStringArray(options));

      final GeneralCommandLine commandLine = command.createGeneralCommandLine();
      try {
        return manager.getRemoteProcessHandler(project, additionalData, commandLine, true);
      }
      catch (Exception e) {
        LOG.warn("Can not execute PHP CS Fixer with parameters: " + commandLine.getPreparedCommandLine(), e);
      }
    }
    else {
      // Non-local configuration with a local interpreter: the interpreter's PHP executable runs
      // the tool path as its first argument, followed by the options. Without an executable path,
      // the command line is left with no executable and no arguments.
      GeneralCommandLine cl = new GeneralCommandLine();
      if (StringUtil.isNotEmpty(workDirectory)) {
        cl.setWorkDirectory(workDirectory);
      }

      String pathToPhpExecutable = interpreter.getPathToPhpExecutable();
      if (pathToPhpExecutable != null) {
        cl.setExePath(pathToPhpExecutable);
        cl.addParameter(toolPath);
        cl.addParameters(options);
      }

      QualityToolProcessCreator.logProcessStart(toolPath, workDirectory, options.toArray(String[]::new));

      try {
        return new OSProcessHandler(cl);
      }
      catch (ExecutionException e) {
        LOG.warn("Can not execute " + toolPath + " with parameters: " + cl.getPreparedCommandLine(), e);
      }
    }

    return null;
  }

  /**
   * Called only on the remote-interpreter path; the other paths pass options straight to the
   * command line.
   */
  protected abstract void fillArguments(List<String> options, PhpCommandSettings command, String workingDirectory);

  public boolean isAvailable(@NotNull Project project) {
    QualityToolConfiguration configuration = getCurrentConfiguration(project);

    // Checks only that a configuration exists and has a nonempty tool path; trust and interpreter
    // are checked later, at handler creation.
    return configuration != null && StringUtil.isNotEmpty(getToolPath(configuration));
  }

  protected abstract QualityToolConfiguration getCurrentConfiguration(@NotNull Project project);

  protected abstract @Nls(capitalization = Nls.Capitalization.Sentence) String getName();

  @Nullable
  protected String getWorkingDir(@NotNull Project project) {
    // Defaults to the project base path, which may be null.
    return project.getBasePath();
  }

  @Nullable
  public ProcessHandler getProcessHandler(@NotNull Project project,
                                          VirtualFile... files)
    throws IncorrectOperationException {
    // Untrusted projects never run a tool, and the null result makes invoke show the notification.
    if (!TrustedProjects.isProjectTrusted(project)) {
      LOG.info("Reformat action with Quality Tools in untrusted project is prohibited");
      return null;
    }
    QualityToolConfiguration settings = getCurrentConfiguration(project);
    if (settings == null) {
      return null;
    }

    final String workDirectory = getWorkingDir(project);
    final List<String> options = getOptions(project, files);
    String toolPath = getToolPath(settings);

    // isLocal decides between running the tool path directly and going through the configuration's
    // interpreter id.
    if (settings.isLocal()) {
      return getLocalProcessHandler(getWorkingDir(project), options, toolPath);
    }
    else {
      return getRemoteProcessHandler(project, settings.getInterpreterId(), workDirectory, options, toolPath);
    }
  }

  public @NotNull abstract List<String> getOptions(@NotNull Project project, VirtualFile... files);

  protected boolean reportNonZeroCodes() {
    return true;
  }

  public void notifyAboutProcessCreationProblem(Project project) {
    @Nls(capitalization = Nls.Capitalization.Title) String title = PhpBundle.message("php.external.formatter.title");
    @Nls(capitalization = Nls.Capitalization.Sentence) final String content =
      PhpBundle.message("external.formatter.couldnt.run.tool", getName());

    final Notification notification =
      QualityToolExternalFormatter.NOTIFICATION_GROUP.get().createNotification(title, content, NotificationType.INFORMATION);
    notification.setSuggestionType(true);
    // Opens the settings only if the project is still alive when the user clicks. The anonymous
    // list returns the type captured at click time.
    notification.addAction(NotificationAction.createSimpleExpiring(PhpBundle.message("open.tool.settings", getName()), () -> {
      notification.expire();

      QualityToolType type = getQualityToolType();

      if (!project.isDisposed()) {
        PhpUiUtil.editConfigurable(project, new QualityToolConfigurableList(project, type, null) {
          @Override
          protected QualityToolType getQualityToolType() {
            return type;
          }
        });
      }
    }));
    notification.addAction(NotificationAction.createSimpleExpiring(PhpBundle.message("turn.off.external.formatter", getName()), () -> {
      // Sets the project's external formatter choice to NO.
      QualityToolsExternalFormatterConfiguration.getInstance(project)
        .setExternalFormatter(QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO);
    }));
    Notifications.Bus.notify(notification, project);
  }

  /**
   * Refreshes the formatted file once the tool process ends, so the IDE sees the changes the tool
   * wrote to disk.
   */
  public static class MyProcessAdapter extends ProcessAdapter {
    @NotNull protected final VirtualFile myVirtualFile;
    protected final ProcessHandler myProcessHandler;

    public MyProcessAdapter(@NotNull VirtualFile virtualFile, ProcessHandler processHandler) {
      myVirtualFile = virtualFile;
      myProcessHandler = processHandler;
    }

    @Override
    public void processTerminated(@NotNull ProcessEvent event) {
      // Synchronous, non-recursive refresh of just this file. The listener then removes itself
      // from the handler.
      VfsUtil.markDirtyAndRefresh(false, false, false, myVirtualFile);

      myProcessHandler.removeProcessListener(this);
    }
  }
}
