// Stand-in for the platform's UIBundle: the UI's messages by key from messages/UIBundle on the class path;
// a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.ui;

import com.intellij.DynamicBundle;

import java.util.MissingResourceException;

public final class UIBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(UIBundle.class, "messages.UIBundle");

  private UIBundle() {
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
