/*
 * Singleton descriptor that plugs PHP CS Fixer into the shared quality-tool framework. Each
 * override supplies one piece the framework asks for: the blacklist, configuration manager and
 * project configuration are looked up by project. The inspection, settings form, configurable and
 * empty configuration are created fresh on each call. The help topic is a fixed string.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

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

public final class PhpCSFixerQualityToolType extends QualityToolType<PhpCSFixerConfiguration> {

  /**
   * The private constructor keeps this the only instance; the options panel passes it to its
   * superclass.
   */
  public static final PhpCSFixerQualityToolType INSTANCE = new PhpCSFixerQualityToolType();

  private PhpCSFixerQualityToolType() {
  }

  @Override
  @NotNull
  public String getDisplayName() {
    // Fixed display name shown by the framework.
    return "PHP CS Fixer";
  }

  @Override
  @NotNull
  public QualityToolBlackList getQualityToolBlackList(@NotNull Project project) {
    return PhpCSFixerBlackList.getInstance(project);
  }

  @Override
  @NotNull
  public QualityToolConfigurationManager<PhpCSFixerConfiguration> getConfigurationManager(@NotNull Project project) {
    return PhpCSFixerConfigurationManager.getInstance(project);
  }

  @Override
  @NotNull
  protected PhpCSFixerValidationInspection getInspection() {
    // A new inspection object is returned on every call.
    return new PhpCSFixerValidationInspection();
  }

  @Nullable
  @Override
  protected QualityToolConfigurationProvider<PhpCSFixerConfiguration> getConfigurationProvider() {
    // May return null, as its annotation allows.
    return PhpCSFixerConfigurationProvider.getInstances();
  }

  @NotNull
  @Override
  protected QualityToolConfigurableForm<PhpCSFixerConfiguration> createConfigurableForm(@NotNull Project project,
                                                                                        PhpCSFixerConfiguration settings) {
    // A new form is built for each call, bound to the given project and settings.
    return new PhpCSFixerConfigurableForm<>(project, settings);
  }


  @Override
  @NotNull
  protected Configurable getToolConfigurable(@NotNull Project project) {
    return new PhpCSFixerConfigurable(project);
  }

  @Override
  @NotNull
  protected QualityToolProjectConfiguration<PhpCSFixerConfiguration> getProjectConfiguration(@NotNull Project project) {
    return PhpCSFixerProjectConfiguration.getInstance(project);
  }

  @Override
  @NotNull
  protected PhpCSFixerConfiguration createConfiguration() {
    // A fresh configuration for the framework to fill in.
    return new PhpCSFixerConfiguration();
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    // Help topic identifier for this tool's settings page.
    return "reference.settings.php.phpcsfixer";
  }
}
