// Stand-in for the platform's HighlightDisplayKey: names an inspection in a profile, one key for each short name.
package com.intellij.codeInsight.daemon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HighlightDisplayKey {
  private static final Map<String, HighlightDisplayKey> KEYS = new ConcurrentHashMap<>();

  private final String myId;

  private HighlightDisplayKey(String id) {
    myId = id;
  }

  /** The key of an inspection short name that a profile registered, or null. */
  public static HighlightDisplayKey find(String shortName) {
    return KEYS.get(shortName);
  }

  public static HighlightDisplayKey register(String shortName) {
    return KEYS.computeIfAbsent(shortName, HighlightDisplayKey::new);
  }

  /** The name the inspection of the key is shown under (its short name here). */
  public static String getDisplayNameByKey(HighlightDisplayKey key) {
    return key == null ? null : key.myId;
  }

  public String getID() {
    return myId;
  }

  @Override
  public String toString() {
    return myId;
  }
}
