// Stand-in for the platform's CoverageLoadErrorReporter: told what went wrong while coverage data was read.
package com.intellij.coverage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CoverageLoadErrorReporter {
  void reportWarning(@NotNull String message, @Nullable Throwable cause);
}
