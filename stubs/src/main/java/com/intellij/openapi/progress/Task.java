// Stand-in for the platform's Task: work run under a progress indicator; a backgroundable one runs off the calling thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
  protected final Project myProject;
  protected final String myTitle;

  protected Task(Project project, String title) {
    myProject = project;
    myTitle = title;
  }

  public abstract void run(ProgressIndicator indicator);

  /** Called when the task's run ended normally (not cancelled, nothing thrown), before {@link #onFinished}. */
  public void onSuccess() {
  }

  /** Called when the task ended, whether it succeeded, failed or was cancelled, on the thread {@link #whereToRunCallbacks} names. */
  public void onFinished() {
  }

  public com.intellij.openapi.application.EdtReplacementThread whereToRunCallbacks() {
    return com.intellij.openapi.application.EdtReplacementThread.EDT;
  }

  public String getTitle() {
    return myTitle;
  }

  /** Runs the task through the progress manager. */
  public void queue() {
    ProgressManager.getInstance().run(this);
  }

  public abstract static class Backgroundable extends Task {
    private final boolean myCanBeCancelled;

    protected Backgroundable(Project project, String title) {
      this(project, title, true);
    }

    protected Backgroundable(Project project, String title, boolean canBeCancelled) {
      super(project, title);
      myCanBeCancelled = canBeCancelled;
    }

    /** The option says whether the progress starts in the background; here every task runs in the background. */
    protected Backgroundable(Project project, String title, boolean canBeCancelled, PerformInBackgroundOption backgroundOption) {
      this(project, title, canBeCancelled);
    }

    public boolean isCancellable() {
      return myCanBeCancelled;
    }
  }
}
