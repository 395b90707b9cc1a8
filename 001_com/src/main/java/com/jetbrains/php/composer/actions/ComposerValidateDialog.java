package com.jetbrains.php.composer.actions;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/** The options of `composer validate`, asked for before the validate action runs it. */
public class ComposerValidateDialog extends ComposerCommandOptionsDialog {
  public ComposerValidateDialog(@NotNull Project project) {
    // The command name goes into the dialog's title.
    super(project, ComposerValidateAction.COMMAND_NAME);
  }
}
