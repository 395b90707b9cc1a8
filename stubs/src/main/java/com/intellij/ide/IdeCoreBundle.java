// Stand-in for the platform's IdeCoreBundle: the IDE core's messages by key from messages/IdeCoreBundle on the class path;
// a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.ide;

import com.intellij.DynamicBundle;

import java.util.MissingResourceException;

public final class IdeCoreBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(IdeCoreBundle.class, "messages.IdeCoreBundle");

  private IdeCoreBundle() {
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
