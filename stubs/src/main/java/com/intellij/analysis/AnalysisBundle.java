// Stand-in for the platform's AnalysisBundle: the code-analysis messages by key from messages/AnalysisBundle on the
// class path; a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.analysis;

import com.intellij.DynamicBundle;

import java.util.MissingResourceException;

public final class AnalysisBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(AnalysisBundle.class, "messages.AnalysisBundle");

  private AnalysisBundle() {
  }

  public static String message(String key, Object... params) {
    try {
      return INSTANCE.getMessage(key, params);
    }
    catch (MissingResourceException e) {
      return "!" + key + "!";
    }
  }
}
