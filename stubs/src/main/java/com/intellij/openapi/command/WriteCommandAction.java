// Stand-in for the platform's WriteCommandAction: runs edits as a command inside a write action.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThrowableRunnable;

public final class WriteCommandAction {
  private WriteCommandAction() {
  }

  public static void runWriteCommandAction(Project project, Runnable runnable) {
    runWriteCommandAction(project, "", null, runnable);
  }

  /**
   * The files are ignored here, while the platform first makes sure they can be written.
   */
  public static void runWriteCommandAction(Project project, String commandName, String groupId, Runnable runnable, PsiFile... files) {
    CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(runnable), commandName, groupId);
  }

  public static <T> T runWriteCommandAction(Project project, Computable<T> computable) {
    Ref<T> result = new Ref<>();
    runWriteCommandAction(project, () -> result.set(computable.compute()));
    return result.get();
  }

  public static Builder writeCommandAction(Project project) {
    return new Builder(project);
  }

  public static final class Builder {
    private final Project myProject;
    private String myName = "";
    private String myGroupId;

    private Builder(Project project) {
      myProject = project;
    }

    public Builder withName(String name) {
      myName = name;
      return this;
    }

    public Builder withGroupId(String groupId) {
      myGroupId = groupId;
      return this;
    }

    /** Undo is not kept by this host: a global undo step is an ordinary command here. */
    public Builder withGlobalUndo() {
      return this;
    }

    /**
     * The policy is ignored here, while the platform hands it to the command it runs.
     */
    public Builder withUndoConfirmationPolicy(UndoConfirmationPolicy policy) {
      return this;
    }

    /**
     * Ignored here, unlike the platform, which honours it when recording undo.
     */
    public Builder shouldRecordActionForActiveDocument(boolean value) {
      return this;
    }

    public <R, E extends Throwable> R compute(com.intellij.openapi.util.ThrowableComputable<R, E> action) throws E {
      Ref<R> result = new Ref<>();
      run(() -> result.set(action.compute()));
      return result.get();
    }

    public <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
      Throwable[] thrown = new Throwable[1];
      runWriteCommandAction(myProject, myName, myGroupId, () -> {
        try {
          action.run();
        }
        catch (Throwable t) {
          thrown[0] = t;
        }
      });
      if (thrown[0] instanceof RuntimeException e) throw e;
      if (thrown[0] instanceof Error e) throw e;
      @SuppressWarnings("unchecked") E e = (E)thrown[0];
      if (e != null) throw e;
    }
  }
}
