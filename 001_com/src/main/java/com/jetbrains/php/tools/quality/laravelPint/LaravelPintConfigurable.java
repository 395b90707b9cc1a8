/*
 * Provides the Laravel Pint settings page under the PHP quality tools. The base form builds the
 * page, and this class supplies its help topic, its settings id, the tool type and the options
 * panel shown below the configuration selector.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProjectConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolsOptionsPanel;

import org.jetbrains.annotations.NotNull;

public final class LaravelPintConfigurable extends QualityToolProjectConfigurableForm implements Configurable.NoScroll {

  public LaravelPintConfigurable(@NotNull final Project project) {
    super(project);
  }

  @Override
  public String getHelpTopic() {
    return "reference.settings.php.laravel.pint";
  }

  @Override
  public @NotNull String getId() {
    return "settings.php.quality.tools.laravel.pint";
  }

  @Override
  protected QualityToolsOptionsPanel getQualityToolOptionPanel(QualityToolConfigurationComboBox configurationBox,
                                                               Runnable validate) {
    // The configuration combo box is not used here; the panel receives only the project and the
    // validate callback, which it can call to re-run validation.
    return new LaravelPintOptionsPanel(myProject, validate);
  }

  @Override
  protected @NotNull LaravelPintQualityToolType getQualityToolType() {
    return LaravelPintQualityToolType.INSTANCE;
  }
}
