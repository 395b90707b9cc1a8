/*
 * Form for a PHP script run configuration. The script path and arguments are edited here directly.
 * The interpreter options go through an embedded PhpCommandLineConfigurationEditor that reads and
 * writes the settings' nested PhpCommandLineSettings. resetEditorFrom and applyEditorTo both work
 * on the configuration's own Settings, changing it in place. getInterpreter resolves an
 * interpreter from the form's current, not yet applied, choice.
 */
package com.jetbrains.php.run.script;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.RawCommandLineEditor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.PhpCommandLineConfigurationEditor;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits a PHP script run configuration: the script file, its arguments, and the interpreter's command line settings
 * (interpreter, its options, working folder, environment).
 */
public final class PhpScriptRunConfigurationEditor extends SettingsEditor<PhpScriptRunConfiguration> {
  private final Project myProject;
  private final TextFieldWithBrowseButton myFileField = new TextFieldWithBrowseButton();
  private final RawCommandLineEditor myArgumentsEditor = new RawCommandLineEditor();
  private final PhpCommandLineConfigurationEditor myCommandLineEditor = new PhpCommandLineConfigurationEditor();

  public PhpScriptRunConfigurationEditor(@NotNull Project project) {
    myProject = project;
    // The browse button opens a chooser for a single file that cannot be inside a jar.
    myFileField.addBrowseFolderListener(project, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor());
    // The embedded editor is initialised in the constructor, so it is ready before createEditor
    // adds its root component.
    myCommandLineEditor.init(project, true);
  }

  @Override
  protected void resetEditorFrom(@NotNull PhpScriptRunConfiguration configuration) {
    PhpScriptRunConfiguration.Settings settings = configuration.getSettings();
    myFileField.setText(settings.getPath());
    myArgumentsEditor.setText(settings.getScriptParameters());
    myCommandLineEditor.resetEditorFrom(settings.getCommandLineSettings());
  }

  @Override
  protected void applyEditorTo(@NotNull PhpScriptRunConfiguration configuration) throws ConfigurationException {
    PhpScriptRunConfiguration.Settings settings = configuration.getSettings();
    settings.setPath(myFileField.getText());
    settings.setScriptParameters(myArgumentsEditor.getText());
    // The embedded editor writes straight into the nested settings. If it throws, the path and
    // arguments set above stay written.
    myCommandLineEditor.applyEditorTo(settings.getCommandLineSettings());
  }

  @Override
  protected @NotNull JComponent createEditor() {
    // The two-by-two grid has labels on the left and the file field and arguments on the right.
    // The command line editor fills the centre below it.
    JPanel fields = new JPanel(new GridLayout(2, 2));
    fields.add(new JLabel(PhpBundle.message("php.script.run.configuration.file")));
    fields.add(myFileField);
    fields.add(new JLabel(PhpBundle.message("php.script.run.configuration.arguments")));
    fields.add(myArgumentsEditor);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(fields, BorderLayout.NORTH);
    panel.add(myCommandLineEditor.$$$getRootComponent$$$(), BorderLayout.CENTER);
    return panel;
  }

  /** The interpreter chosen in the form, else the project's, as the configuration itself looks it up. */
  public @Nullable PhpInterpreter getInterpreter() {
    // A throwaway Settings object carries only the form's current interpreter name. The lookup
    // therefore sees the unapplied choice and leaves the configuration untouched.
    PhpScriptRunConfiguration.Settings settings = new PhpScriptRunConfiguration.Settings();
    settings.getCommandLineSettings().getInterpreterSettings().setInterpreterName(myCommandLineEditor.getInterpreterName().get());
    return PhpScriptDebugRunner.getInterpreter(myProject, settings.getCommandLineSettings());
  }
}
