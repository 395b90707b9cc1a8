// Stand-in for the diagram framework's DiagramBundle: its messages by key from messages/DiagramBundle on the class path;
// a key (or bundle) that is not there reads as "!key!", as the platform shows a missing message.
package com.intellij.uml.utils;

import com.intellij.DynamicBundle;

public final class DiagramBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(DiagramBundle.class, "messages.DiagramBundle");

  private DiagramBundle() {
  }

  public static String message(String key, Object... params) {
    return INSTANCE.getMessage(key, params);
  }
}
