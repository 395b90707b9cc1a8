package com.intellij.ide.remote;

/** The shared control-flow marker the classes of this package read; unset (null) until something sets it. */
final class ComponentRegistry {
  private static volatile String marker;

  private ComponentRegistry() {
  }

  /**
   * flag, marker and value all return the same field, null until it is set.
   */
  static String flag() {
    return marker;
  }

  static String marker() {
    return marker;
  }

  static String value() {
    return marker;
  }
}
