package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * A run that could not start with the configured PHP interpreter: the message points the user at the project's interpreter settings.
 */
public class PhpEditInterpreterExecutionException extends ExecutionException {
  /**
   * The project whose interpreter settings the user is sent to. It is fixed when the exception is
   * made.
   */
  private final Project myProject;

  public PhpEditInterpreterExecutionException(@NotNull Project project, String message, Throwable cause) {
    super(message, cause);
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }
}
