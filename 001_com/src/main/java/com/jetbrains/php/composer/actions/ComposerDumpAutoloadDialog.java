package com.jetbrains.php.composer.actions;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/** The options of `composer dump-autoload`, asked for before the dump-autoload action runs it. */
public class ComposerDumpAutoloadDialog extends ComposerCommandOptionsDialog {
  public ComposerDumpAutoloadDialog(@NotNull Project project) {
    // The command name goes into the dialog's title.
    super(project, ComposerDumpAutoloadAction.COMMAND_NAME);
  }
}
