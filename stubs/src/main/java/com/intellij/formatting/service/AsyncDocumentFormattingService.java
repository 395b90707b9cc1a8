// Stand-in for the platform's AsyncDocumentFormattingService: a formatting service that formats a document in the
// background (usually with an external tool): it makes a task for each request; the task hands the result back to the
// request. Notifications about it go to its group.
package com.intellij.formatting.service;

import com.intellij.formatting.FormattingContext;
import com.intellij.openapi.actionSystem.AnAction;

public abstract class AsyncDocumentFormattingService implements FormattingService {
  /** The work of one request. */
  public interface FormattingTask extends Runnable {
    /** Stops the work; false if it cannot be stopped. */
    boolean cancel();

    default boolean isRunUnderProgress() {
      return false;
    }
  }

  protected abstract FormattingTask createFormattingTask(AsyncFormattingRequest formattingRequest);

  protected abstract String getNotificationGroupId();

  protected abstract String getName();

  /** Whether the document is saved and brought up to date before the task runs. */
  protected boolean needToUpdate() {
    return true;
  }

  /** Actions offered when the task takes too long. */
  protected AnAction[] getTimeoutActions(FormattingContext context) {
    return new AnAction[0];
  }
}
