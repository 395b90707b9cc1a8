// Stand-in for the platform's ApplicationBundle: its messages by key from messages/ApplicationBundle on the class path;
// a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.openapi.application;

import com.intellij.DynamicBundle;

import java.util.MissingResourceException;

public final class ApplicationBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(ApplicationBundle.class, "messages.ApplicationBundle");

  private ApplicationBundle() {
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
