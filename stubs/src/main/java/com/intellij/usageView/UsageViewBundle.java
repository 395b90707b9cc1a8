// Stand-in for the platform's UsageViewBundle: the usage view messages by key from messages/UsageViewBundle on the class path;
// a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.usageView;

import com.intellij.DynamicBundle;

import java.util.MissingResourceException;

public final class UsageViewBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(UsageViewBundle.class, "messages.UsageViewBundle");

  private UsageViewBundle() {
  }

  public static String message(String key, Object... params) {
    try {
      return INSTANCE.getMessage(key, params);
    }
    catch (MissingResourceException e) {
      return "!" + key + "!";
    }
  }

  /** " (N references in M files)", as the usage view counts them. */
  public static String getReferencesString(int usagesCount, int filesCount) {
    return " (" + java.text.MessageFormat.format(
      "{0,choice,1#1 reference|2#{0,number} references} in {1,choice,1#1 file|2#{1,number} files}", usagesCount, filesCount) + ")";
  }
}
