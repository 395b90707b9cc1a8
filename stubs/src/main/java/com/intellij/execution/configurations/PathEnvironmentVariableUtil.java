// Stand-in for the platform's PathEnvironmentVariableUtil: finds an executable in the folders of the PATH variable.
package com.intellij.execution.configurations;

import java.io.File;

public final class PathEnvironmentVariableUtil {
  private PathEnvironmentVariableUtil() {
  }

  /** The first executable file of this name (or the name with .exe, .bat or .cmd) in a PATH folder, or null. */
  public static File findExecutableInPathOnAnyOS(String name) {
    String path = System.getenv("PATH");
    if (path == null) return null;
    for (String folder : path.split(File.pathSeparator)) {
      for (String suffix : new String[]{"", ".exe", ".bat", ".cmd"}) {
        File file = new File(folder, name + suffix);
        if (file.isFile() && file.canExecute()) return file;
      }
    }
    return null;
  }
}
