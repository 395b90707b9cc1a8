// Stand-in for the platform's ProgramRunnerUtil: a configuration's name cut for an action text.
package com.intellij.execution;

public final class ProgramRunnerUtil {
  private ProgramRunnerUtil() {
  }

  /** Reports that the run of the profile could not start: in the log (the host shows no error dialog). */
  public static void handleExecutionError(com.intellij.openapi.project.Project project, com.intellij.execution.runners.ExecutionEnvironment environment,
                                          Throwable e, com.intellij.execution.configurations.RunProfile profile) {
    com.intellij.openapi.diagnostic.Logger.getInstance(ProgramRunnerUtil.class).warn("cannot run " + profile.getName() + ": " + e.getMessage(), e);
  }

  /** The name cut (with an ellipsis) so that it and the text added to it keep within 40 characters. */
  public static String shortenName(String name, int toBeAdded) {
    if (name == null) return "";
    int max = Math.max(3, 40 - toBeAdded);
    return name.length() <= max ? name : name.substring(0, max - 3) + "...";
  }
}
