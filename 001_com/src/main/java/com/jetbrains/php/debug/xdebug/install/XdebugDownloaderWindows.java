/*
 * Windows variant of the Xdebug installer. The downloaded file is always named php_xdebug.dll, and
 * only the inherited download-and-install action is offered. updatePhpIni appends the configured
 * ini line to php.ini when it is missing, opens the file and restarts debugging. Access problems
 * are shown as a debugger error and other I/O errors are rethrown.
 */
package com.jetbrains.php.debug.xdebug.install;

import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebuggerError;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugDownloaderWindows extends XdebugDownloader{

  public static final String PHP_XDEBUG_DLL = "php_xdebug.dll";

  public XdebugDownloaderWindows(@NotNull Project project,
                                 @NotNull String phpinfo,
                                 @Nullable XDebugSession session,
                                 @Nullable String phpHomePath
                                 ) {
    super(project, phpinfo, session, phpHomePath);
  }

  @Override
  protected String getName(String link) {
    return PHP_XDEBUG_DLL;
  }

  @Override
  public void updatePhpIni() {
    if (phpiniPath == null || phpIniLine == null) return;
    // An empty path is treated like a missing file and leads to the error dialog.
    VirtualFile configFile = WriteAction.compute(() -> StringUtil.isEmpty(phpiniPath) ? null : LocalFileSystem.getInstance().findFileByPath(phpiniPath));
    if (configFile == null) {
      String title = PhpBundle.message("PhpInterpreterConfigurable.configuration.file.can.not.find.title");
      String message = PhpBundle.message("PhpInterpreterConfigurable.configuration.file.can.not.find", phpiniPath);
      Messages.showMessageDialog(myProject, message, title, Messages.getErrorIcon());
    }
    else {
      FileEditorManager fileManager = FileEditorManager.getInstance(myProject);
      if (fileManager != null) {
        try {
          final File ioFile = VfsUtilCore.virtualToIoFile(configFile);
          final var lines = FileUtil.loadLines(ioFile);
          // Exact line match, so a repeat run adds no duplicate. The leading newline keeps the
          // line separate when the file has no trailing newline.
          if (!lines.contains(phpIniLine)) {
            FileUtil.appendToFile(ioFile, "\n" + phpIniLine);
          }
          // Opens the file and restarts debugging even when the line was already present.
          fileManager.openFile(configFile, true);
          restartDebug();
        }
        catch (IOException e) {
          final String errorText = e.getMessage();
          // Access denial is detected three ways: by exception type, by message text, or by the
          // file not being writable.
          if (e instanceof AccessDeniedException
              || (errorText != null && errorText.contains("Access is denied"))
              || !Files.isWritable(VfsUtilCore.virtualToIoFile(configFile).toPath())) {
            final var message = PhpBundle.message("couldnt.update.php.ini", phpiniPath);
            PhpDebuggerError.create(message).show(myProject);
          }
          else {
            throw new RuntimeException(e);
          }
        }
      }
    }
  }

  @Override
  protected String getDirectory() {
    return directory;
  }

  @Override
  public AnAction[] getActions() {
    return new AnAction[]{downloadAndInstall};
  }

  @Override
  public void downloadAndInstall(@NotNull Consumer<ProcessOutput> outputConsumer) {
    downloadAndInstall();
    // No process output is captured on Windows, so the consumer always receives null after the
    // inherited call returns.
    outputConsumer.accept(null);
  }
}
