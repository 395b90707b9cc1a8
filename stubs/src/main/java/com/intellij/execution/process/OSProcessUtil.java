// Stand-in for the platform's OSProcessUtil: ends a process with all the processes it started.
package com.intellij.execution.process;

public final class OSProcessUtil {
  private OSProcessUtil() {
  }

  public static void killProcessTree(Process process) {
    process.descendants().forEach(ProcessHandle::destroyForcibly);
    process.destroyForcibly();
  }
}
