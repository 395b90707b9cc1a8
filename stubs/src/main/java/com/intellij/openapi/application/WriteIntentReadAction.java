// Stand-in for the platform's WriteIntentReadAction: runs a computation under the write-intent lock (here: on the calling thread).
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class WriteIntentReadAction {
  private WriteIntentReadAction() {
  }

  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> computation) throws E {
    return computation.compute();
  }
}
