package com.jetbrains.php.config.commandLine;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;
import org.jetbrains.annotations.NotNull;

/**
 * Turns a path of this machine into the path the interpreter that runs a command sees. A remote interpreter's plug-in
 * gives one that maps by its path mappings; it cannot process a path no mapping covers.
 */
public interface PhpCommandLinePathProcessor {
  /** A local interpreter: the path in this system's form. */
  PhpCommandLinePathProcessor LOCAL = new PhpCommandLinePathProcessor() {
    // Only the separators change: on Windows "C:/app/index.php" becomes "C:\app\index.php". Any
    // path can be processed.
    @Override
    public @NotNull String process(@NotNull String path) {
      return FileUtil.toSystemDependentName(path);
    }

    @Override
    public boolean canProcess(@NotNull String path) {
      return true;
    }
  };

  /** The path as it is (already the interpreter's). */
  PhpCommandLinePathProcessor IDENTICAL = new PhpCommandLinePathProcessor() {
    @Override
    public @NotNull String process(@NotNull String path) {
      return path;
    }

    @Override
    public boolean canProcess(@NotNull String path) {
      return true;
    }

    // The default mapper is used here instead of the project's, since these paths need no
    // translation.
    @Override
    public @NotNull PhpPathMapper createPathMapper(@NotNull Project project) {
      return PhpPathMapper.createDefaultMapper();
    }
  };

  @NotNull
  String process(@NotNull String path);

  /**
   * Check this before process: a mapping processor has no answer for a path outside its mappings.
   */
  boolean canProcess(@NotNull String path);

  /**
   * Maps the paths the interpreter prints (in its output, stack traces, test results) back to this machine's files: a
   * local interpreter's are the project's own.
   */
  default @NotNull PhpPathMapper createPathMapper(@NotNull Project project) {
    return PhpPathMapper.create(project);
  }
}
