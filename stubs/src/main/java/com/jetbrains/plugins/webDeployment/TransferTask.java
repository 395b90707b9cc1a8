// Stand-in for the Deployment plug-in's TransferTask: a background task that connects to a deployable's root, builds its list of
// transfer operations and performs them, printing each failure.
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import java.util.List;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.jetbrains.annotations.NotNull;

public abstract class TransferTask extends Task.Backgroundable {
  protected final Deployable myDeployable;
  private final ProjectDeploymentRevisionTracker myRevisionTracker;

  protected TransferTask(@NotNull Project project, @NotNull Deployable deployable, @NotNull String title, boolean cancellable,
                         @NotNull ProjectDeploymentRevisionTracker revisionTracker) {
    super(project, title, cancellable);
    myDeployable = deployable;
    myRevisionTracker = revisionTracker;
  }

  @Override
  public void run(@NotNull ProgressIndicator indicator) {
    doRun(indicator);
  }

  /** Connects, performs the operations and answers whether all of them succeeded. */
  protected abstract boolean doRun(@NotNull ProgressIndicator indicator);

  protected void showBalloon(MessageType type, String text, boolean isSummary) {
  }

  protected void print(String text, ConsoleViewContentType contentType) {
  }

  protected boolean canChangeProgressText() {
    return true;
  }

  protected boolean isTolerateSetPermissionsErrors() {
    return false;
  }

  /** The operations to perform, and the errors and excluded paths met while listing them. */
  public static final class ResultWithErrors {
    public final List<? extends TransferOperation> operations;
    public final DeploymentPathUtils.ErrorsAndExclusions errors;

    public ResultWithErrors(@NotNull List<? extends TransferOperation> operations, @NotNull DeploymentPathUtils.ErrorsAndExclusions errors) {
      this.operations = operations;
      this.errors = errors;
    }
  }

  /** A transfer whose operations are listed up front by {@link #buildOperationsList}. */
  public abstract static class ListBased extends TransferTask {
    protected final PublishConfig myPublishConfig;

    protected ListBased(@NotNull Project project, @NotNull Object connectionOwner, boolean b1, @NotNull PublishConfig publishConfig,
                        @NotNull Deployable deployable, @NotNull String title, boolean b2, boolean b3, boolean cancellable,
                        @NotNull ProjectDeploymentRevisionTracker revisionTracker, @NotNull DeploymentMode mode) {
      super(project, deployable, title, cancellable, revisionTracker);
      myPublishConfig = publishConfig;
    }

    @NotNull
    protected abstract ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException;

    @Override
    protected boolean doRun(@NotNull ProgressIndicator indicator) {
      boolean ok = true;
      try {
        ExecutionContext context = new ExecutionContext(VFS.getManager().resolveFile(myDeployable.getRootUrl()));
        ResultWithErrors result = buildOperationsList(context);
        for (String error : result.errors.getErrors()) {
          print(error, ConsoleViewContentType.ERROR_OUTPUT);
          ok = false;
        }
        for (TransferOperation operation : result.operations) {
          indicator.checkCanceled();
          try {
            operation.perform();
          }
          catch (FileSystemException e) {
            print(PublishUtils.getMessage(e, true), ConsoleViewContentType.ERROR_OUTPUT);
            ok = false;
          }
        }
      }
      catch (FileSystemException e) {
        print(PublishUtils.getMessage(e, true), ConsoleViewContentType.ERROR_OUTPUT);
        ok = false;
      }
      revisionDone();
      return ok;
    }
  }

  final void revisionDone() {
    if (myRevisionTracker != null) myRevisionTracker.transferDone();
  }
}
