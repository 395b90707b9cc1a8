package com.jetbrains.php.composer.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.composer.execution.executable.ExecutableComposerExecution;
import com.jetbrains.php.composer.execution.phar.PharComposerExecution;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * How a project runs Composer (an executable, a composer.phar through a PHP interpreter, …): it starts Composer
 * commands and is stored as an element its provider reads back.
 */
public interface ComposerExecution {
  /** Nothing configured yet: a composer.phar with no path. */
  ComposerExecution DEFAULT = new PharComposerExecution();

  /** The "composer" command found on the PATH. */
  static @NotNull ComposerExecution createDefaultExecutableExecution() {
    // This is a bare command name, not a path.
    return new ExecutableComposerExecution("composer");
  }

  /** A composer.phar to download, run with the project's interpreter. */
  static @NotNull ComposerExecution createDefaultPharExecution() {
    // No interpreter id (so the project's interpreter is used), an empty path, and download set.
    return new PharComposerExecution(null, "", true);
  }

  /**
   * The command is the argument list that is run. commandText is only shown.
   */
  ProcessHandler createProcessHandler(@NotNull Project project, String workingDir, @NotNull List<String> command,
                                      @NotNull String commandText) throws ExecutionException;

  /**
   * This stops a running process on cancel. The runner then waits for it to end.
   */
  void cancelProcess(@NotNull ProcessHandler handler);

  /** The execution that downloads composer.phar to the path first, where it can; others stay as they are. */
  default ComposerExecution addPharDownloadPath(@Nullable String pharDownloadPath) {
    // By default this returns the same instance unchanged.
    return this;
  }

  /** The PHP interpreter Composer runs with, if it runs with one. */
  default @Nullable String getInterpreterId() {
    return null;
  }

  /** Whether Composer can be run as configured; {@code quick} skips the slower checks. */
  boolean isWellConfigured(@NotNull Project project, boolean quick);

  boolean isConfigured();

  boolean isDefault();

  /**
   * The element a provider's loadExecution reads back. UnknownComposerExecution keeps it when no
   * provider can read it.
   */
  @NotNull
  Element save();
}
