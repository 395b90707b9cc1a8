package com.intellij.ide.remote;

/**
 * The session that a {@link PluginLoadListener} reports the plugins loaded and unloaded while the IDE runs to; its
 * state and the record it keeps are reached through the hidden member look-up.
 */
public class PluginSession {
  /**
   * Volatile, so a value set on any thread is seen by every reader.
   */
  private static volatile String token;

  static String flowToken() {
    return token;
  }
}
