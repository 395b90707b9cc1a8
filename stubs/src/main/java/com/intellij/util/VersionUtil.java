// Stand-in for the platform's VersionUtil: reads a version out of text by the patterns given.
package com.intellij.util;

import com.intellij.openapi.util.Version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class VersionUtil {
  private VersionUtil() {
  }

  /** The version the first matching pattern's first group holds ("3.1.2" of "creator: xdebug 3.1.2 (…)"), or null. */
  public static @Nullable Version parseVersion(@Nullable String text, Pattern... patterns) {
    if (text == null) return null;
    for (Pattern pattern : patterns) {
      Matcher matcher = pattern.matcher(text);
      if (matcher.matches() && matcher.groupCount() >= 1) {
        Version version = Version.parseVersion(matcher.group(1));
        if (version != null) return version;
      }
    }
    return null;
  }
}
