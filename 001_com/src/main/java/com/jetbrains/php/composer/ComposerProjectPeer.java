/*
 * Supplies the wizard UI for Composer project generation by delegating everything to a single
 * ComposerCreateProjectForm. The form's pane is the component, and settings, validation and state
 * listeners all pass through to it. Building the peer also starts a reload of the Composer
 * packages cache on a pooled thread.
 */
package com.jetbrains.php.composer;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.WebProjectGenerator;
import com.jetbrains.php.composer.json.cache.ComposerPackagesCache;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerProjectPeer implements ProjectGeneratorPeer<ComposerProjectSettings> {
  private final ComposerCreateProjectForm myForm;

  public ComposerProjectPeer() {
    myForm = new ComposerCreateProjectForm();
    // reload the packages cache in the background
    ApplicationManager.getApplication().executeOnPooledThread(() -> ComposerPackagesCache.reload(null));
  }

  @Override
  public @NotNull JComponent getComponent(final @NotNull TextFieldWithBrowseButton myLocationField, @NotNull Runnable checkValid) {
    return myForm.getContentPane();
  }

  @Override
  public void buildUI(final @NotNull SettingsStep settingsStep) {
    settingsStep.addSettingsComponent(myForm.getContentPane());
  }

  @Override
  public @NotNull ComposerProjectSettings getSettings() {
    return myForm.getSettings();
  }

  @Override
  public @Nullable ValidationInfo validate() {
    return myForm.validate();
  }

  @Override
  public boolean isBackgroundJobRunning() {
    // Always false here, so the wizard is never told to wait for the cache reload started in the
    // constructor.
    return false;
  }

  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
    myForm.addSettingsStateListener(listener);
  }
}
