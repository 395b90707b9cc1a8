// Stand-in for the platform's FindBundle: the find feature's messages; the host ships no bundle, so a key stands for its text.
package com.intellij.find;

public final class FindBundle {
  private FindBundle() {
  }

  public static String message(String key, Object... params) {
    return key;
  }
}
