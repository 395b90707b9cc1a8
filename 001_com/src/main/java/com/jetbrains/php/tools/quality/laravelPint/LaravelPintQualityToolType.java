/*
 * Connects the Laravel Pint classes to the shared quality-tool framework through one stateless
 * descriptor. Each override hands the framework a Pint-specific collaborator. The blacklist,
 * configuration manager and project configuration are looked up per project, while the inspection,
 * configurable form, settings page and new configuration are built fresh on each call. The
 * reformat, inspection and message-processor classes all return INSTANCE as their tool type.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LaravelPintQualityToolType extends QualityToolType<LaravelPintConfiguration> {
  /**
   * The private constructor makes this the only instance, so all Pint classes report the same tool
   * type object.
   */
  public static final LaravelPintQualityToolType INSTANCE = new LaravelPintQualityToolType();

  private LaravelPintQualityToolType() {
  }

  @Override
  public @NotNull String getDisplayName() {
    return "Laravel Pint";
  }

  @Override
  public @NotNull QualityToolBlackList getQualityToolBlackList(@NotNull Project project) {
    return LaravelPintBlackList.getInstance(project);
  }

  @Override
  public @NotNull LaravelPintConfigurationManager getConfigurationManager(@NotNull Project project) {
    return LaravelPintConfigurationManager.getInstance(project);
  }

  @Override
  protected @NotNull LaravelPintValidationInspection getInspection() {
    // A new inspection is returned on each call; it carries no state of its own and delegates to
    // the shared annotator proxy.
    return new LaravelPintValidationInspection();
  }

  @Override
  protected @Nullable QualityToolConfigurationProvider<LaravelPintConfiguration> getConfigurationProvider() {
    // Unlike the other lookups, the provider does not depend on the project, and the signature
    // allows it to be null.
    return LaravelPintConfigurationProvider.getInstances();
  }

  @Override
  protected @NotNull QualityToolConfigurableForm<LaravelPintConfiguration> createConfigurableForm(@NotNull Project project, LaravelPintConfiguration settings) {
    // The form's type argument is inferred from the declared return type, binding the form to
    // LaravelPintConfiguration.
    return new LaravelPintConfigurableForm<>(project, settings);
  }

  @Override
  protected @NotNull Configurable getToolConfigurable(@NotNull Project project) {
    return new LaravelPintConfigurable(project);
  }

  @Override
  protected @NotNull LaravelPintProjectConfiguration getProjectConfiguration(@NotNull Project project) {
    return LaravelPintProjectConfiguration.getInstance(project);
  }

  @Override
  public @NotNull @NonNls String getHelpTopic() {
    // Identifier of the help page for the settings; it is an id, not text shown to the user.
    return "reference.settings.php.laravel.pint";
  }

  @Override
  protected @NotNull LaravelPintConfiguration createConfiguration() {
    return new LaravelPintConfiguration();
  }
}
