/*
 * A settings page for PHP Mess Detector, built on the shared quality-tool configurable form. It
 * supplies the help topic, the page id and the tool type. It creates the Mess Detector options
 * panel, passing it the project, the configuration combo box and the file-chooser callback it
 * receives.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProjectConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.QualityToolsOptionsPanel;

import org.jetbrains.annotations.NotNull;

/**
 * NoScroll marks the page as one the settings dialog does not wrap in a scroll pane.
 */
final public class MessDetectorConfigurable extends QualityToolProjectConfigurableForm implements Configurable.NoScroll {
  public MessDetectorConfigurable(@NotNull Project project) {
    super(project);
  }

  @Override
  public String getHelpTopic() {
    return "settings.mess.detector";
  }

  @Override
  public @NotNull String getId() {
    return "settings.php.quality.tools.mess.detector";
  }

  @Override
  protected QualityToolsOptionsPanel getQualityToolOptionPanel(QualityToolConfigurationComboBox comboBox, Runnable fileChooser) {
    return new MessDetectorOptionsPanel(myProject, comboBox, fileChooser);
  }

  @Override
  protected @NotNull QualityToolType<MessDetectorConfiguration> getQualityToolType() {
    return MessDetectorQualityToolType.INSTANCE;
  }
}
