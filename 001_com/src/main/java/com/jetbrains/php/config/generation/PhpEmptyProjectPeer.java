/*
 * Backs the empty PHP project settings step with one ComposerPanel, which both getComponent and
 * buildUI return for display. getSettings later reads that same panel's Composer toggle and its
 * two dependency lists into a PhpNewProjectSettings, which the generator uses. validate reports no
 * error, isBackgroundJobRunning reports no job, and listeners are not kept, so the wizard never
 * waits on this step or gets its state changes.
 */
package com.jetbrains.php.config.generation;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.observable.properties.PropertyGraph;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.WebProjectGenerator;
import com.jetbrains.php.ComposerDependency;
import com.jetbrains.php.ComposerPanel;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpEmptyProjectPeer implements ProjectGeneratorPeer<PhpEmptyProjectPeer.PhpNewProjectSettings> {
  /**
   * One panel per peer, built in the constructor, so the UI shown and the settings read back share
   * the same state.
   */
  private final ComposerPanel myComposerPanel;

  public PhpEmptyProjectPeer() {
    // A new PropertyGraph per panel keeps its observable properties apart from those of any other
    // peer.
    myComposerPanel = new ComposerPanel(new PropertyGraph());
  }

  @Override
  public @NotNull JComponent getComponent(@NotNull TextFieldWithBrowseButton myLocationField, @NotNull Runnable checkValid) {
    // The location field and checkValid callback are not used, so the panel does not react to
    // changes in the project location.
    return myComposerPanel.getPanel();
  }

  @Override
  public void buildUI(@NotNull SettingsStep settingsStep) {
    settingsStep.addSettingsComponent(myComposerPanel.getPanel());
  }

  @NotNull
  @Override
  public PhpEmptyProjectPeer.PhpNewProjectSettings getSettings() {
    // Takes the panel state at call time. The arguments go in constructor order: the Composer
    // flag, then require, then require-dev.
    return new PhpEmptyProjectPeer.PhpNewProjectSettings(
      myComposerPanel.getUseComposerProperty().get(), myComposerPanel.getRequireDependencies(),
      myComposerPanel.getRequireDevDependencies());
  }

  @Override
  public @Nullable ValidationInfo validate() {
    // Returning null means the step always passes validation.
    return null;
  }


  @Override
  public boolean isBackgroundJobRunning() {
    return false;
  }

  /**
   * The listener is not stored, so it is never notified.
   */
  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {

  }

  /**
   * Holds the choices from getSettings. The fields are final, but the lists are stored by
   * reference as passed in.
   */
  public static class PhpNewProjectSettings {
    private final boolean myUseComposer;
    private final List<ComposerDependency> myRequireDependencies;
    private final List<ComposerDependency> myRequireDevDependencies;

    public PhpNewProjectSettings(boolean useComposer,
                                 List<ComposerDependency> requireDependencies,
                                 List<ComposerDependency> requireDevDependencies) {
      this.myUseComposer = useComposer;
      this.myRequireDependencies = requireDependencies;
      this.myRequireDevDependencies = requireDevDependencies;
    }

    public boolean isUseComposer() {
      return myUseComposer;
    }

    public List<ComposerDependency> getRequireDependencies() {
      return myRequireDependencies;
    }

    public List<ComposerDependency> getRequireDevDependencies() {
      return myRequireDevDependencies;
    }
  }
}
