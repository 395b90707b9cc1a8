/*
 * Binds the generic PHP quality-tool framework to PHP_CodeSniffer by returning the PHPCS-specific
 * blacklist, configuration manager, provider, project configuration, inspection, settings form and
 * configurable. The single shared INSTANCE is what other code passes around to identify this tool,
 * for example to look up its inspection id or its message processor's tool type. Most methods look
 * up a per-project service, while the inspection, form, configurable and configuration are created
 * fresh on each call.
 */
package com.jetbrains.php.tools.quality.phpcs;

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

public final class PhpCSQualityToolType extends QualityToolType<PhpCSConfiguration> {
  /**
   * Shared singleton; together with the private constructor it keeps this the only instance, so
   * identity comparisons against it hold.
   */
  public static final PhpCSQualityToolType INSTANCE = new PhpCSQualityToolType();

  private PhpCSQualityToolType() {
  }

  @Override
  @NotNull
  public String getDisplayName() {
    // Same name the inspection reports from getToolName, so the two stay consistent when shown to
    // the user.
    return "PHP_CodeSniffer";
  }

  @Override
  @NotNull
  public QualityToolBlackList getQualityToolBlackList(@NotNull Project project) {
    return PhpCSBlackList.getInstance(project);
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return "reference.settings.php.codesniffer";
  }

  @Override
  @NotNull
  public QualityToolConfigurationManager<PhpCSConfiguration> getConfigurationManager(@NotNull Project project) {
    return PhpCSConfigurationManager.getInstance(project);
  }

  @Override
  @NotNull
  protected PhpCSValidationInspection getInspection() {
    // A new inspection object is built on every call, so callers must not expect to get back a
    // configured or shared instance.
    return new PhpCSValidationInspection();
  }

  @Override
  @Nullable
  protected QualityToolConfigurationProvider<PhpCSConfiguration> getConfigurationProvider() {
    // Declared nullable, so callers of this hook have to handle a missing provider.
    return PhpCSConfigurationProvider.getInstances();
  }

  @Override
  @NotNull
  protected QualityToolConfigurableForm<PhpCSConfiguration> createConfigurableForm(@NotNull Project project,
                                                                                   PhpCSConfiguration settings) {
    // The form edits the given settings object for the given project.
    return new PhpCSConfigurableForm<>(project, settings);
  }

  @Override
  @NotNull
  protected Configurable getToolConfigurable(@NotNull Project project) {
    return new PhpCSConfigurable(project);
  }

  @Override
  @NotNull
  protected QualityToolProjectConfiguration<PhpCSConfiguration> getProjectConfiguration(@NotNull Project project) {
    return PhpCSProjectConfiguration.getInstance(project);
  }

  @NotNull
  @Override
  protected PhpCSConfiguration createConfiguration() {
    return new PhpCSConfiguration();
  }
}
