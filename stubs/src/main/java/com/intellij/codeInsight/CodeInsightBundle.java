// Stand-in for the platform's CodeInsightBundle: the code-insight messages by key from messages/CodeInsightBundle on the class path;
// a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.codeInsight;

import com.intellij.DynamicBundle;

import java.util.MissingResourceException;

public final class CodeInsightBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(CodeInsightBundle.class, "messages.CodeInsightBundle");

  private CodeInsightBundle() {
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
