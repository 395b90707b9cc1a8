/*
 * Describes the Mess Detector tool to the shared quality-tool framework as one stateless instance.
 * Each override hands the framework the piece it asks for. Project-scoped objects such as the
 * blacklist, configuration manager and project configuration come from their getInstance lookups.
 * The inspection, settings form, configurable and blank configuration are created fresh on each
 * call.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessDetectorQualityToolType extends QualityToolType<MessDetectorConfiguration> {

  /**
   * Single shared instance; the startup settings transfer reads the inspection id through it.
   */
  public static final MessDetectorQualityToolType INSTANCE = new MessDetectorQualityToolType();

  /**
   * Private, so INSTANCE stays the only instance.
   */
  private MessDetectorQualityToolType() {
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Mess Detector";
  }

  @Override
  @NotNull
  public QualityToolBlackList getQualityToolBlackList(@NotNull Project project) {
    return MessDetectorBlackList.getInstance(project);
  }

  @NotNull
  @Override
  public QualityToolConfigurationManager<MessDetectorConfiguration> getConfigurationManager(@NotNull Project project) {
    return MessDetectorConfigurationManager.getInstance(project);
  }

  @NotNull
  @Override
  protected MessDetectorValidationInspection getInspection() {
    return new MessDetectorValidationInspection();
  }

  @Nullable
  @Override
  protected QualityToolConfigurationProvider<MessDetectorConfiguration> getConfigurationProvider() {
    // Declared nullable, so callers must be ready for no provider.
    return MessDetectorConfigurationProvider.getInstances();
  }

  @NotNull
  @Override
  protected QualityToolConfigurableForm<MessDetectorConfiguration> createConfigurableForm(
    @NotNull Project project,
    MessDetectorConfiguration settings
  ) {
      // Builds the settings form for one configuration; settings has no annotation and is passed
      // through as given.
      return new MessDetectorConfigurableForm<>(project, settings);
  }

  @NotNull
  @Override
  protected Configurable getToolConfigurable(@NotNull Project project) {
    return new MessDetectorConfigurable(project);
  }

  @NotNull
  @Override
  protected QualityToolProjectConfiguration<MessDetectorConfiguration> getProjectConfiguration(
    @NotNull Project project
  ) {
    return MessDetectorProjectConfiguration.getInstance(project);
  }

  @NotNull
  @Override
  protected MessDetectorConfiguration createConfiguration() {
    return new MessDetectorConfiguration();
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    // Help topic id for the matching settings page.
    return "reference.settings.php.messdetector";
  }
}
