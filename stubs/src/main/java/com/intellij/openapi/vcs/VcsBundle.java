// Stand-in for the platform's VcsBundle: the version-control messages by key from messages/VcsBundle on the class
// path; a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.openapi.vcs;

import com.intellij.DynamicBundle;

import java.util.MissingResourceException;

public final class VcsBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(VcsBundle.class, "messages.VcsBundle");

  private VcsBundle() {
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
