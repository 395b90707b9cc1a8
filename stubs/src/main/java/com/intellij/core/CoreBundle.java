// Stand-in for the platform's CoreBundle: the core messages by key from messages/CoreBundle on the class path;
// a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.core;

import com.intellij.DynamicBundle;

import java.util.MissingResourceException;

public final class CoreBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(CoreBundle.class, "messages.CoreBundle");

  private CoreBundle() {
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
