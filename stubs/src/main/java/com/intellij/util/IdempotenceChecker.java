// Stand-in for the platform's IdempotenceChecker: the trace log kept while checking that cached computations
// give the same result twice; the check is off here unless the idempotence.logging system property is set.
package com.intellij.util;

import com.intellij.openapi.diagnostic.Logger;

public final class IdempotenceChecker {
  private static final Logger LOG = Logger.getInstance(IdempotenceChecker.class);

  private IdempotenceChecker() {
  }

  public static boolean isLoggingEnabled() {
    return Boolean.getBoolean("idempotence.logging");
  }

  public static void logTrace(String message) {
    if (isLoggingEnabled()) LOG.info(message);
  }
}
