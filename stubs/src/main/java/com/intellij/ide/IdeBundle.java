// Stand-in for the platform's IdeBundle: the IDE's messages by key from messages/IdeBundle on the class path;
// a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.ide;

import com.intellij.DynamicBundle;

import java.util.MissingResourceException;

public final class IdeBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(IdeBundle.class, "messages.IdeBundle");

  private IdeBundle() {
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
