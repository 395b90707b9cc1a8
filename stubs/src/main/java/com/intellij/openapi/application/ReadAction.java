// Stand-in for the platform's ReadAction: runs a computation under the application's read lock.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;

public final class ReadAction {
  public static <T> T compute(Computable<T> computation) {
    Object[] result = new Object[1];
    ApplicationManager.getApplication().runReadAction(() -> result[0] = computation.compute());
    @SuppressWarnings("unchecked") T value = (T)result[0];
    return value;
  }

  public static void run(Runnable action) {
    ApplicationManager.getApplication().runReadAction(action);
  }
}
