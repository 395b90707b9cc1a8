/*
 * Connects the executable-based Composer execution to the provider interface. It supplies a
 * localized display name and a settings form, recognizes ExecutableComposerExecution instances,
 * and leaves reading saved settings to ExecutableComposerExecution.load.
 */
package com.jetbrains.php.composer.execution.executable;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.execution.ComposerExecutionProvider;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExecutableComposerExecutionProvider implements ComposerExecutionProvider {
  @Override
  public @Nls @NotNull String getPresentableName() {
    return PhpBundle.message("composer.executable");
  }

  @Override
  public boolean isMyExecution(@NotNull ComposerExecution execution) {
    // instanceof also accepts subclasses, even though the execution's equals requires the exact
    // class.
    return execution instanceof ExecutableComposerExecution;
  }

  @Override
  public @NotNull Form createForm(@NotNull Project project, @NotNull Disposable disposable) {
    return new ComposerExecutableForm();
  }

  @Override
  public @Nullable ComposerExecution loadExecution(@NotNull Element element) {
    // Returns null when the element's tag is not "executable".
    return ExecutableComposerExecution.load(element);
  }
}
