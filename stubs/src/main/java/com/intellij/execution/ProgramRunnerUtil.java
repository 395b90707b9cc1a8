// Stand-in for the platform's ProgramRunnerUtil: a configuration's name cut for an action text.
package com.intellij.execution;

public final class ProgramRunnerUtil {
  private ProgramRunnerUtil() {
  }

  /** The name cut (with an ellipsis) so that it and the text added to it keep within 40 characters. */
  public static String shortenName(String name, int toBeAdded) {
    if (name == null) return "";
    int max = Math.max(3, 40 - toBeAdded);
    return name.length() <= max ? name : name.substring(0, max - 3) + "...";
  }
}
