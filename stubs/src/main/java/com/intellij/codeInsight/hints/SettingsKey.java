// Stand-in for the platform's SettingsKey: the id under which an inlay provider's settings are kept.
package com.intellij.codeInsight.hints;

public final class SettingsKey<T> {
  private final String myId;

  public SettingsKey(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }
}
