// Stand-in for the platform's LocalizationUtil: a message of the IDE by key, in the IDE's language (IdeBundle's).
package com.intellij.ide.core;

import com.intellij.ide.IdeBundle;

public final class LocalizationUtil {
  private LocalizationUtil() {
  }

  public static String message(String key, long seed) {
    return IdeBundle.message(key);
  }
}
