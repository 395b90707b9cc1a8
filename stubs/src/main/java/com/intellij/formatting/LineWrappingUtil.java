// Stand-in for the platform's LineWrappingUtil: only the data key that marks an Enter made while the formatter wraps
// long lines.
package com.intellij.formatting;

import com.intellij.openapi.util.Key;

public final class LineWrappingUtil {
  public static final Key<Boolean> WRAP_LONG_LINE_DURING_FORMATTING_IN_PROGRESS_KEY =
    Key.create("WRAP_LONG_LINE_DURING_FORMATTING_IN_PROGRESS_KEY");

  private LineWrappingUtil() {
  }
}
