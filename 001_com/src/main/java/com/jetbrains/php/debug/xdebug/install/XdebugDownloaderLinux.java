/*
 * Installs Xdebug on Linux by turning the downloaded file into temporary shell scripts. It either
 * runs them or opens a combined script in the editor. The run path first analyses phpinfo and
 * downloads, then writes two scripts from the downloaded path: a build script run as the user and
 * an install script wrapped with sudo. A background task runs the two in order. When the sudo run
 * ends, debugging is restarted and the php.ini path is refreshed on the EDT. Every script step
 * needs both the downloaded file and the PHP home path, and fails silently without them.
 */
package com.jetbrains.php.debug.xdebug.install;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessAdapter;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.ide.util.EditorHelper;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.EdtReplacementThread;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.PhpBundle;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugDownloaderLinux extends XdebugDownloader {

  /**
   * Expiring notification action that runs the three steps in order. If the download leaves no
   * file, script generation is skipped silently.
   */
  AnAction generateSsh = NotificationAction.createSimpleExpiring(PhpBundle.message("PhpInterpreterConfigurable.generate.xdebug.extension"), () -> {
    analyseInfoFromPhpInfo(null);
    download();
    generateAndOpenShellScript();
  });

  public XdebugDownloaderLinux(@NotNull Project project, @NotNull String phpinfo, @Nullable XDebugSession session, @Nullable String phpHomePath) {
    super(project, phpinfo, session, phpHomePath);
  }

  @Override
  protected void install() {
    // No consumer is given, so the captured script output is discarded.
    runInstallationShellScript(null);
  }

  @Override
  public AnAction[] getActions() {
    return new AnAction[]{downloadAndInstall, generateSsh};
  }


  @Override
  public void downloadAndInstall(@NotNull Consumer<ProcessOutput> outputConsumer) {
    // The consumer may get null through this callback, and later the captured output when the
    // background task finishes. updatePhpIni is called right after the task is queued, not after
    // it completes.
    analyseInfoFromPhpInfo(() -> outputConsumer.accept(null));
    download();
    runInstallationShellScript(outputConsumer);
    updatePhpIni();
  }

  private void runInstallationShellScript(@Nullable Consumer<ProcessOutput> outputConsumer) {
    // Guards the asserts in createScript.
    if (!isConfigurationValid()) return;
    try {
      // All four objects are built before anything is queued. An IOException or ExecutionException
      // at any step drops the whole run, and the consumer then gets no output.
      final var unzipAndBuildScriptPath = createScript("unzipAndBuildXdebug", XdebugUtilsKt::getUnzipAndBuildScript);
      final var unzipAndBuildCommandLine = createCommandLine(unzipAndBuildScriptPath, false);
      final var installationScriptPath = createScript("installXdebug", XdebugUtilsKt::getXdebugMovementAndConfigUpdateScript);
      // Only the second script gets sudo, and the message is the reason shown in the elevation
      // prompt.
      final var installationCommandLine = createCommandLine(installationScriptPath, true);

      final var task = getBackgroundableTask(unzipAndBuildCommandLine, installationCommandLine, outputConsumer);
      task.queue();
    }
    catch (IOException | ExecutionException ignored) {
    }
  }

  private void generateAndOpenShellScript() {
    if (!isConfigurationValid()) return;
    try {
      tryOpenFileScriptInEditor();
    }
    catch (IOException | ExecutionException ignored) {
    }
  }

  private void tryOpenFileScriptInEditor() throws IOException, ExecutionException {
    PsiManager psiManager = PsiManager.getInstance(myProject);
    Path scriptPath = createScript("compileAndInstallXdebug", XdebugUtilsKt::getInstallationScript);
    // Refreshes the VFS so the freshly written temp file can be found; if it or its PSI is
    // missing, nothing opens.
    VirtualFile file = VfsUtil.findFile(scriptPath, true);
    if (file == null) return;
    PsiFile psiFile = psiManager.findFile(file);
    if (psiFile == null) return;
    EditorHelper.openInEditor(psiFile);
  }

  @NotNull
  private GeneralCommandLine createCommandLine(Path scriptPath, boolean sudo) throws IOException, ExecutionException {
    // The script is run through "sh" with its absolute path, from the project base path as the
    // working directory.
    final var commandLine = new GeneralCommandLine("sh", scriptPath.toAbsolutePath().toString());
    commandLine.setWorkDirectory(myProject.getBasePath());
    final var line = sudo ? ExecUtil.sudoCommand(commandLine, PhpBundle.message("move.xdebug.file.to.the.extensions.directory.and.update.configuration.file")) : commandLine;
    assert line != null;
    return line;
  }

  private boolean isConfigurationValid() {
    return myDownloadedFile != null && myPhpHomePath != null;
  }

  private Task.@NotNull Backgroundable getBackgroundableTask(@NotNull GeneralCommandLine nonSudoCommandLine, @NotNull GeneralCommandLine sudoCommandLine, @Nullable Consumer<ProcessOutput> callback) {
    return new Task.Backgroundable(myProject, PhpBundle.message("xdebug.compile.task"), true) {
      // Holds the output of the last finished run: the build script's if it failed, otherwise the
      // sudo script's.
      ProcessOutput myProcessOutput;

      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          CapturingProcessHandler handler = new CapturingProcessHandler(nonSudoCommandLine);
          myProcessOutput = handler.runProcessWithProgressIndicator(indicator);
          // A non-zero exit from the build script stops before the sudo step.
          if (myProcessOutput.getExitCode() != 0) return;
          handler = new CapturingProcessHandler(sudoCommandLine) {
            @Override
            protected CapturingProcessAdapter createProcessAdapter(ProcessOutput processOutput) {
              return new CapturingProcessAdapter(processOutput) {
                @Override
                public void processTerminated(@NotNull ProcessEvent event) {
                  // Runs on every termination of the sudo process, whatever its exit code.
                  ApplicationManager.getApplication().invokeLater(() -> {
                    restartDebug();
                    LocalFileSystem.getInstance().refreshAndFindFileByPath(phpiniPath);
                  });
                }
              };
            }
          };

          myProcessOutput = handler.runProcessWithProgressIndicator(indicator);
        }
        catch (ExecutionException e) {
          // Rethrown unchecked, so a launch failure ends the task without calling the sudo step.
          throw new RuntimeException(e);
        }
      }

      @Override
      public void onFinished() {
        super.onFinished();
        // The callback is skipped when no process ever produced output.
        if (myProcessOutput != null && callback != null) {
          callback.accept(myProcessOutput);
        }
      }

      @NotNull
      @Override
      public EdtReplacementThread whereToRunCallbacks() {
        return EdtReplacementThread.EDT;
      }
    };
  }

  @NotNull
  private Path createScript(@NotNull String scriptName, @NotNull BiFunction<XdebugDownloader, Path, String> scriptGenerator) throws IOException, ExecutionException {
    // Callers check isConfigurationValid first.
    assert myDownloadedFile != null;
    assert myPhpHomePath != null;
    final var downloadedPath = myDownloadedFile.toNioPath();
    // The generator receives this downloader and the downloaded file path. Its text is written as
    // an executable temp .sh file whose name starts with scriptName.
    final var scriptText = scriptGenerator.apply(this, downloadedPath);
    return ExecUtil.createTempExecutableScript(scriptName, ".sh", scriptText).toPath();
  }

  @Override
  protected String getName(String link) {
    // Uses the last path segment, so "a/b/xdebug.tgz" gives "xdebug.tgz". A link with no slash
    // makes substringAfterLast return null and throws here.
    return Objects.requireNonNull(StringUtil.substringAfterLast(link, "/"));
  }
}
