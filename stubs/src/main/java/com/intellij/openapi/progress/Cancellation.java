// Stand-in for the platform's Cancellation: runs a computation that must not be cancelled (a class initializer);
// nothing here cancels it, so it simply runs.
package com.intellij.openapi.progress;

import com.intellij.openapi.util.Computable;

public final class Cancellation {
  private Cancellation() {
  }

  public static <T> T forceNonCancellableSectionInClassInitializer(Computable<T> computable) {
    return computable.compute();
  }
}
