package com.jetbrains.php.composer.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * An execution saved by a provider that is not loaded: its element is kept (and saved again) until that provider
 * reads it; it cannot run Composer.
 */
public final class UnknownComposerExecution implements ComposerExecution {
  private final Element myElement;

  public UnknownComposerExecution(@NotNull Element element) {
    // A JDOM clone is a detached deep copy, so later changes to the caller's element do not reach
    // it.
    myElement = element.clone();
  }

  @Override
  public ProcessHandler createProcessHandler(@NotNull Project project, String workingDir, @NotNull List<String> command,
                                             @NotNull String commandText) throws ExecutionException {
    // Every run fails, naming the saved element.
    throw new ExecutionException("Composer execution '" + myElement.getName() + "' is not supported");
  }

  @Override
  public void cancelProcess(@NotNull ProcessHandler handler) {
    // There is no process of its own to stop, so it is simply destroyed.
    handler.destroyProcess();
  }

  @Override
  public boolean isWellConfigured(@NotNull Project project, boolean quick) {
    return false;
  }

  @Override
  public boolean isConfigured() {
    return false;
  }

  @Override
  public boolean isDefault() {
    return false;
  }

  @Override
  public @NotNull Element save() {
    // A fresh copy each time, since a JDOM element can have only one parent.
    return myElement.clone();
  }
}
