/*
 * Shows a list of PHP configuration options as a read-only text field whose browse button opens an
 * editing dialog. The options are held as PhpConfigurationOptionData. setConfigurationOptions
 * stores them and fires a change event through the dispatcher. An internal change listener then
 * redraws the text as command-line parameters, so the text stays empty until options are first
 * set.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.ui.UserActivityProviderComponent;
import com.intellij.util.EventDispatcher;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.run.PhpConfigurationOption;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpConfigurationOptionsComponent extends TextFieldWithBrowseButton implements UserActivityProviderComponent, Disposable {

  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);
  private List<PhpConfigurationOptionData> myConfigurationOptions = new ArrayList<>();

  public PhpConfigurationOptionsComponent() {
    // The text is only a rendering of the options, so all edits go through the dialog.
    setEditable(false);

    addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final PhpEditConfigurationOptionsDialog editor = PhpEditConfigurationOptionsDialog.showDialog(
          PhpConfigurationOptionsComponent.this,
          new ArrayList<>(getConfigurationOptionsData()));
        // If the dialog is cancelled, the stored options and the shown text stay as they were.
        if (editor.isOK()) {
          setConfigurationOptions(editor.getConfigurationOptions());
        }
      }
    });

    addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // A throwaway command with an empty interpreter path and the local path processor is used
        // only to format the options as a parameters string.
        final PhpCommandSettings command = new PhpCommandSettings("", PhpCommandLinePathProcessor.LOCAL, null);
        command.addConfigurationOptions(PhpConfigurationOption.convert(getConfigurationOptionsData()));
        final GeneralCommandLine generalCommandLine = command.createGeneralCommandLine();
        final ParametersList parametersList = generalCommandLine.getParametersList();
        @NlsSafe String parametersString =  parametersList.getParametersString();
        setText(parametersString);
      }
    });
  }

  public void addChangeListener(@NotNull final ChangeListener changeListener) {
    // Passing this component as the parent disposable ties the listener's registration to the
    // component's disposal.
    myEventDispatcher.addListener(changeListener, this);
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public void removeChangeListener(@NotNull ChangeListener changeListener) {
    myEventDispatcher.removeListener(changeListener);
  }

  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptionsData() {
    // Readers get the result of cloneConfigurationOptions rather than the stored field itself.
    return PhpSdkAdditionalData.cloneConfigurationOptions(myConfigurationOptions);
  }

  public List<PhpConfigurationOption> getConfigurationOptions() {
    return PhpConfigurationOption.convert(getConfigurationOptionsData());
  }

  public void setConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    myConfigurationOptions = PhpSdkAdditionalData.cloneConfigurationOptions(configurationOptions);
    // Firing after the field is replaced means listeners, including the text-rendering one, see
    // the new options.
    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
  }

  @Override
  public void dispose() {
  }
}
