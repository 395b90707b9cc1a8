/*
 * Checks a PHP web server setup that is reached through a deployment target, uploads a launcher
 * script to it, and later deletes that script. The check confirms that the target has credentials
 * and a path mapping for the base directory with a valid web path. Upload and cleanup use a
 * private transfer task subclass, which collects error-output lines and lets the calling thread
 * block until the transfer ends. When there is no deployable, or it needs no transfer, upload and
 * cleanup fall back to the parent class. Every task works on one cloned publish config, with
 * overwrite-all turned off and fixed file permissions.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentMode;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.auth.AuthHelper;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteWebServerValidator extends PhpWebServerValidator {

  private static final Logger LOG = Logger.getInstance(PhpRemoteWebServerValidator.class);
  protected final Deployable myDeployable;
  private final PublishConfig myPublishConfig;
  private final JComponent myParent;

  public PhpRemoteWebServerValidator(@NotNull Project project,
                                     @Nullable Deployable server,
                                     @NotNull JComponent parent) {
    super(project);
    myParent = parent;
    myDeployable = server;
    // The clone is the config that every transfer task built by this validator is given, so the
    // two settings below apply to all of them.
    myPublishConfig = PublishConfig.getInstance(project).clone();

    myPublishConfig.setOverwriteAll(false);
    // 0644 (rw-r--r--)
    myPublishConfig.setFilePermissions(420);
  }

  @Nullable
  @Override
  protected @NlsSafe String getMessage(Throwable throwable, boolean full) {
    // The full flag is not passed on; PublishUtils is always asked for the short form of the
    // message.
    return PublishUtils.getMessage(throwable, false);
  }

  @Override
  @Nullable
  protected @NlsContexts.Label String doTestConnection() {
    if (!AuthHelper.ensureAuthSpecified(myProject, myDeployable, myParent)) {
      return PhpBundle.message("label.authentication.data.not.specified");
    }
    try {
      String title = WDBundle.message("test.connection", myDeployable.getAccessType().getTitle());
      PublishUtils.testConnection(myDeployable, myParent, title, false);
    }
    catch (FileSystemException e) {
      return e.getMessage();
    }
    return null;
  }

  @Override
  @NotNull
  protected PhpInfoValidationMessage getMessageForNotAFileException(@NotNull @NlsSafe String path,
                                                                    @NotNull @NlsSafe String webPath,
                                                                    @Nullable String originalException) {
    // Adds a trailing slash for display only, so "/app" becomes "/app/" and "/app/" stays as it
    // is.
    String presentableWebPath = StringUtil.endsWith(webPath, "/") ? webPath : webPath + "/";
    // Uses the deployable's name in bold when one is set, and the plain word "remote" otherwise.
    @NlsSafe String deploymentServerName = (myDeployable == null) ? "remote" : "<b>" + myDeployable.getName() + "</b>";
    HtmlBuilder builder = new HtmlBuilder();

    builder.append(PhpBundle.message("validation.script.will.be.created.in.0.directory.and.deployed.to.the.1.server",
                                     HtmlChunk.text("'" + path + "'").bold().toString(),
                                     deploymentServerName)).br();
    builder.append(PhpBundle.message("files.in.the.remote.directory.should.be.accessible.by.0.request",
                                     HtmlChunk.text("'" + presentableWebPath + "'").bold().toString())).br();
    builder.append(PhpBundle.message("follow.this.0.for.more.information.about.path.mappings",
                                     HtmlChunk.link("deployment.configure.server.remote", PhpBundle.message("link")).toString()));
    // The cause is added after two line breaks, and only when it is non-empty.
    if (StringUtil.isNotEmpty(originalException)) {
      builder.append(HtmlChunk.br()).append(HtmlChunk.br());
      builder.append(PhpBundle.message("caused.by.0", originalException));
    }
    return PhpInfoValidationMessage.failed(
      PhpBundle.message("php.web.server.validation.script.result.path.mapping.check", path),
      builder.toString());
  }

  @Override
  protected @NlsContexts.Label @Nullable String validateWebServerConfiguration(@NotNull VirtualFile baseDir, @NotNull JComponent parentComponent) {
    if (myDeployable == null) {
      return PhpBundle.message("php.web.server.validation.failed.to.find.deployment.settings");
    }

    DeploymentPathMapping mappingForLauncherFile =
      myPublishConfig.getNearestMappingForLocal(baseDir.getPath(), false, true, true, myDeployable).getFirst();
    if (myDeployable.needsTransfer() && (mappingForLauncherFile == null || !mappingForLauncherFile.isWebPathValid())) {
      return PhpBundle.message("php.web.server.validation.failed.to.map.deployment.folder");
    }
    if (myDeployable.needsTransfer() && !AuthHelper.ensureAuthSpecified(myProject, myDeployable, parentComponent)) {
      return PhpBundle.message("php.web.server.validation.failed.to.deploy.validation.script");
    }
    return null;
  }

  @Override
  protected String getWebPathToValidationDir(@NotNull VirtualFile baseDir) {
    // Maps the base directory's local path to its web path through this validator's config and
    // deployable.
    return myPublishConfig.mapToWebPath(baseDir.getPath(), myDeployable);
  }

  @Override
  protected boolean uploadScript(@NotNull VirtualFile baseDir, @NotNull Ref<WebServerConfig.RemotePath> script,
                                 @NotNull List<PhpInfoValidationMessage> messages) {
    // Builds a one-off task whose only operation creates the launcher file. execute() blocks until
    // that task finishes, and each collected error-output line becomes a failed message.
    if (myDeployable != null && myDeployable.needsTransfer()) {
      TransferScriptTask task = new TransferScriptTask(myProject, myPublishConfig, myDeployable,
                                                       PhpBundle.message("php.web.server.validation.uploading.validation.script",
                                                                         myDeployable.getName()), true) {
        @NotNull
        @Override
        protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
          List<TransferOperation> operations = new ArrayList<>();

          DeploymentPathMapping mappingForLauncherFile =
            myPublishConfig.getNearestMappingForLocal(baseDir.getPath(), false, true, true, PhpRemoteWebServerValidator.this.myDeployable).getFirst();
          LOG.assertTrue(mappingForLauncherFile != null && mappingForLauncherFile.isWebPathValid(), "no valid mapping for " + baseDir.getPath());
          // This local path exists only so it can be mapped. For example, base dir /p/web gives
          // /p/web/_intellij_phpdebug_validator.php, which is then mapped to the deploy path.
          String launcherFakeLocalPath = DeploymentPathUtils.join(baseDir.getPath(), "_intellij_phpdebug_validator.php");
          // Stores the remote path in the shared ref so that cleanup can find and delete the same
          // file later.
          script.set(mappingForLauncherFile.mapToDeployPath(launcherFakeLocalPath, PhpRemoteWebServerValidator.this.myDeployable));
          FileObject launcherFileTarget = context.findRemoteFile(mappingForLauncherFile.mapToDeployPath(launcherFakeLocalPath, PhpRemoteWebServerValidator.this.myDeployable),
                                                                 true);
          if (LOG.isDebugEnabled()) {
            LOG.debug("Launcher file path: " + launcherFileTarget.getName().getURI());
          }
          TransferOperation.CreateRemoteFile op = new TransferOperation.CreateRemoteFile(getLauncherText(), launcherFileTarget);

          operations.add(op);
          return new ResultWithErrors(operations, new DeploymentPathUtils.ErrorsAndExclusions());
        }
      };
      boolean execute = task.execute();
      if (!execute) {
        for (@Nls String error : task.getErrors()) {
          messages.add(PhpInfoValidationMessage.failed(error, null));
        }
      }
      return execute;
    }
    return super.uploadScript(baseDir, script, messages);
  }

  @Override
  protected void cleanup(@NotNull VirtualFile baseDir, @NotNull Ref<WebServerConfig.RemotePath> script) {
    // Deletion is posted with invokeLater and queued without waiting for it. It reads the script
    // ref that uploadScript filled in.
    if (myDeployable != null && myDeployable.needsTransfer()) {
      ApplicationManager.getApplication().invokeLater(() -> {
        new TransferScriptTask(myProject, myPublishConfig, myDeployable,
                               PhpBundle.message("cleaning.up", myDeployable.getName()), true) {
          @NotNull
          @Override
          protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
            List<TransferOperation.Delete> result = new ArrayList<>();
            FileObject file = context.findRemoteFile(script.get(), true);
            // A delete is added only when the remote file exists; otherwise the operation list is
            // empty. The folder flag comes from the remote file's type.
            if (file.exists()) {
              result.add(new TransferOperation.Delete(file, file.getType() == FileType.FOLDER, true));
            }
            return new ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
          }
        }.queue();
      });
    } else {
      super.cleanup(baseDir, script);
    }
  }

  private abstract static class TransferScriptTask extends TransferTask.ListBased {
    /**
     * Holds the lines printed as error output, which uploadScript turns into failure messages.
     */
    private final List<@Nls String> myErrors = new SmartList<>();
    /**
     * Lowered in execute() and raised in run()'s finally block, so a waiting caller is released
     * even when doRun throws.
     */
    private final Semaphore myDone = new Semaphore();
    /**
     * Volatile because it is written on the thread that runs the task and read by the thread
     * blocked in execute().
     */
    private volatile boolean myResult;

    TransferScriptTask(@NotNull Project project,
                       @NotNull PublishConfig publishConfig,
                       @NotNull Deployable deployable,
                       @NlsContexts.ProgressTitle @NotNull String title,
                       boolean cancellable) {
      super(project, ConnectionOwnerFactory.createConnectionOwner(project), true, publishConfig, deployable, title, false,
            true, cancellable, ProjectDeploymentRevisionTracker.getInstance(project), DeploymentMode.CUSTOM);
    }

    private List<@Nls String> getErrors() {
      return myErrors;
    }

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
      try {
        myResult = doRun(indicator);
      }
      finally {
        myDone.up();
      }
    }

    public final void queue(@Nullable ProgressIndicator pi) {
      // With no indicator, the task runs through ProgressManager.run. With an indicator, it runs
      // asynchronously under that indicator.
      if (pi == null) {
        ProgressManager.getInstance().run(this);
      }
      else {
        ProgressManager.getInstance().runProcessWithProgressAsynchronously(this, pi);
      }
    }

    @Override
    protected void showBalloon(MessageType type,
                               @NlsContexts.NotificationContent String text,
                               boolean isSummary) {
    }

    @Override
    protected void print(@Nls String text, ConsoleViewContentType contentType) {
      // Error output is both stored and logged as a warning; all other output is logged at info
      // level.
      if (contentType == ConsoleViewContentType.ERROR_OUTPUT) {
        myErrors.add(text);
        LOG.warn(text);
      }
      else {
        LOG.info(text);
      }
    }

    @Override
    protected boolean canChangeProgressText() {
      return false;
    }

    @Override
    protected boolean isTolerateSetPermissionsErrors() {
      return true;
    }

    /**
     * Captures the caller's indicator before switching threads, queues the task on the event
     * dispatch thread, and blocks until run() finishes. Calling it on the event dispatch thread
     * would block the very thread the queued runnable needs.
     */
    public boolean execute() {
      ProgressIndicator pi = getProgressIndicator();
      myDone.down();
      ApplicationManager.getApplication().invokeLater(() -> queue(pi));
      myDone.waitFor();
      return myResult;
    }


    @Nullable
    public ProgressIndicator getProgressIndicator() {
      // Returns the current indicator, wrapped, only when one exists and is running. Otherwise it
      // returns null, and queue() then runs the task on its own.
      if (ProgressManager.getInstance().hasProgressIndicator() && ProgressManager.getInstance().getProgressIndicator().isRunning()) {
        return ProgressWrapper.wrap(ProgressManager.getInstance().getProgressIndicator());
      }
      return null;
    }
  }
}
