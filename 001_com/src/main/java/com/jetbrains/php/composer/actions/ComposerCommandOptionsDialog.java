/*
 * The constructor titles the dialog with the command's name and builds it. Callers fill the editor
 * with setCommandLineOptions before showing it and read the text back with getCommandLineOptions
 * afterwards.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.RawCommandLineEditor;
import com.jetbrains.php.PhpBundle;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the command-line options of one Composer command before it runs (the validate and dump-autoload actions).
 */
abstract class ComposerCommandOptionsDialog extends DialogWrapper {
  /**
   * Created with the object, so it already exists when init() in the constructor asks
   * createCenterPanel for the content.
   */
  private final RawCommandLineEditor myOptionsEditor = new RawCommandLineEditor();

  ComposerCommandOptionsDialog(@NotNull Project project, @NotNull String command) {
    super(project);
    setTitle(PhpBundle.message("framework.composer.command.options.dialog.title", command));
    init();
  }

  public void setCommandLineOptions(@Nullable String options) {
    myOptionsEditor.setText(options);
  }

  public @Nullable String getCommandLineOptions() {
    // Returns the editor's text as it stands, without trimming it or splitting it into arguments.
    return myOptionsEditor.getText();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(PhpBundle.message("framework.composer.command.options.label")), BorderLayout.NORTH);
    // In the CENTER region the editor takes all the space left beside the label above it.
    panel.add(myOptionsEditor, BorderLayout.CENTER);
    return panel;
  }
}
