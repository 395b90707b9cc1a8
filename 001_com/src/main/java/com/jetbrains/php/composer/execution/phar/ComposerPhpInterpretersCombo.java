package com.jetbrains.php.composer.execution.phar;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import org.jetbrains.annotations.Nullable;

/**
 * The PHP interpreter that runs a downloaded composer.phar: one of the configured interpreters (the browse button
 * configures them), which must be a local one.
 */
public class ComposerPhpInterpretersCombo extends PhpInterpreterComboBox {
  /**
   * The combo lists the interpreters configured for this project.
   */
  public ComposerPhpInterpretersCombo(@Nullable Project project) {
    super(project, null);
  }

  /** Why the chosen interpreter cannot run composer.phar (none chosen, or a remote one), or null when it can. */
  public @Nullable ValidationInfo validateInterpreter() {
    // Null both when nothing is selected and when the selected name no longer matches a configured
    // interpreter.
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(getSelectedItemName());
    if (interpreter == null) {
      // The message is anchored to this combo, so the dialog marks this field.
      return new ValidationInfo(PhpBundle.message("framework.composer.default.interpreter.is.not.configured"), this);
    }
    // composer.phar is run on this machine, so a remote interpreter is refused even though it is
    // configured.
    if (interpreter.isRemote()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.default.interpreter.for.this.project.is.remote"), this);
    }
    return null;
  }
}
