/*
 * Application-level service that joins registered PHP run configuration extensions to a run
 * configuration's settings editor. addExtensionEditor wraps a given editor and attaches the editor
 * from create. On each change of the wrapped editor it shows or hides that extension editor,
 * depending on isApplicable for the interpreter the supplier returns at that moment.
 */
package com.jetbrains.php.run;

import com.intellij.execution.configuration.RunConfigurationExtensionsManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ExtendableSettingsEditor;
import com.intellij.openapi.options.SettingsEditor;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRunConfigurationExtensionsManager extends RunConfigurationExtensionsManager<PhpRunConfiguration<?>, PhpRunConfigurationExtension> {

  public PhpRunConfigurationExtensionsManager() {
    super(PhpRunConfigurationExtension.EP_NAME);
  }

  public static PhpRunConfigurationExtensionsManager getInstance() {
    return ApplicationManager.getApplication().getService(PhpRunConfigurationExtensionsManager.class);
  }

  @Nullable
  public SettingsEditor create(@NotNull PhpRunConfiguration runConfiguration) {
    // The loop returns on its first pass, so only the first registered extension supplies an
    // editor; with none registered the result is null.
    for (PhpRunConfigurationExtension extension : PhpRunConfigurationExtension.EP_NAME.getExtensions()) {
      return extension.createEditor(runConfiguration);
    }
    return null;
  }

  public SettingsEditor<? extends RunConfiguration> addExtensionEditor(SettingsEditor testEditor, PhpRunConfiguration<?> configuration, Supplier<? extends PhpInterpreter> getInterpreter) {
    ExtendableSettingsEditor extendableSettingsEditor = new ExtendableSettingsEditor(testEditor);
    SettingsEditor extensionSettingsEditor = create(configuration);
    if (extensionSettingsEditor != null) {
      extendableSettingsEditor.addExtensionEditor(extensionSettingsEditor);
    }
    // The interpreter is read from the supplier on every editor event rather than once, so a later
    // interpreter change is picked up on the next event.
    testEditor.addSettingsEditorListener(vEditor -> {
      if (extensionSettingsEditor != null) {
        extensionSettingsEditor.getComponent().setVisible(isApplicable(getInterpreter.get()));
      }
    });
    return extendableSettingsEditor;
  }

  public boolean isApplicable(@Nullable PhpInterpreter interpreter) {
    // As in create, only the first registered extension decides; with none registered, nothing
    // applies and false is returned.
    for (PhpRunConfigurationExtension extension : PhpRunConfigurationExtension.EP_NAME.getExtensions()) {
      return extension.isApplicable(interpreter);
    }
    return false;
  }

}
