// Stand-in for the platform's Formats: human-readable durations for logs.
package com.intellij.openapi.util.text;

import java.time.Duration;

public final class Formats {
  private Formats() {
  }

  /** E.g. "1 m 5 s 20 ms"; "0 ms" for zero. */
  public static String formatDuration(long millis) {
    StringBuilder out = new StringBuilder();
    long[] sizes = {24 * 3600_000L, 3600_000L, 60_000L, 1000L, 1L};
    String[] units = {"d", "h", "m", "s", "ms"};
    long rest = millis;
    for (int i = 0; i < sizes.length; i++) {
      long count = rest / sizes[i];
      rest %= sizes[i];
      if (count > 0) out.append(out.length() > 0 ? " " : "").append(count).append(' ').append(units[i]);
    }
    return out.length() > 0 ? out.toString() : "0 ms";
  }

  public static String formatDuration(Duration duration) {
    return formatDuration(duration.toMillis());
  }
}
