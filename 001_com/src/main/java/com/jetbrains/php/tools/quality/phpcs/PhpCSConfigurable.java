/*
 * Registers the PHP_CodeSniffer project settings page. It plugs PhpCSOptionsPanel and
 * PhpCSQualityToolType into the shared quality-tool form, which builds the page around them.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProjectConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.QualityToolsOptionsPanel;

import org.jetbrains.annotations.NotNull;

public final class PhpCSConfigurable extends QualityToolProjectConfigurableForm implements Configurable.NoScroll{
  public PhpCSConfigurable(@NotNull Project project) {
    super(project);
  }

  @Override
  @NotNull
  public String getId() {
    // This fixed id identifies the settings page, so changing it breaks lookups by that id.
    return "settings.php.quality.tools.php.code.sniffer";
  }

  @Override
  protected QualityToolsOptionsPanel getQualityToolOptionPanel(QualityToolConfigurationComboBox configurationBox, Runnable validate) {
    // A new panel is created each time the form asks for one, bound to the form's configuration
    // combo box and to its validate callback.
    return new PhpCSOptionsPanel(myProject, configurationBox, validate);
  }

  @Override
  @NotNull
  protected QualityToolType<PhpCSConfiguration> getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }
}
