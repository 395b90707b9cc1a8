// Stand-in for the platform's WriteAction: runs a change under the application's write lock.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

public final class WriteAction {
  private WriteAction() {
  }

  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    compute(() -> {
      action.run();
      return null;
    });
  }

  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
    Object[] result = new Object[1];
    Throwable[] failure = new Throwable[1];
    ApplicationManager.getApplication().runWriteAction(() -> {
      try {
        result[0] = action.compute();
      }
      catch (Throwable t) {
        failure[0] = t;
      }
    });
    if (failure[0] != null) {
      @SuppressWarnings("unchecked") E e = (E)failure[0];
      throw e;
    }
    @SuppressWarnings("unchecked") T value = (T)result[0];
    return value;
  }

  /** The same as {@link #run}: changes are made on the calling thread here. */
  public static <E extends Throwable> void runAndWait(ThrowableRunnable<E> action) throws E {
    run(action);
  }

  /**
   * Calling thread here; the platform runs it on the event thread and waits.
   */
  public static <T, E extends Throwable> T computeAndWait(ThrowableComputable<T, E> action) throws E {
    return compute(action);
  }
}
