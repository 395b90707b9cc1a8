// Stand-in for the platform's Cancellation: runs a computation that must not be cancelled (a class initializer);
// nothing here cancels it, so it simply runs.
package com.intellij.openapi.progress;

import com.intellij.openapi.util.Computable;

public final class Cancellation {
  private Cancellation() {
  }

  /** A section in which nothing is cancelled: nothing here cancels anything, so there is nothing to hold. */
  public static com.intellij.openapi.application.AccessToken withNonCancelableSection() {
    return com.intellij.openapi.application.AccessToken.EMPTY_ACCESS_TOKEN;
  }

  public static <T> T forceNonCancellableSectionInClassInitializer(Computable<T> computable) {
    return computable.compute();
  }
}
