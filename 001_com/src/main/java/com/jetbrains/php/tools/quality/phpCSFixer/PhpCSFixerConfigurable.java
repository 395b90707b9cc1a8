/*
 * Settings page for PHP CS Fixer built on the shared QualityToolProjectConfigurableForm. This
 * class supplies the page's help topic and settings id, the tool type, and a
 * PhpCSFixerOptionsPanel for the selected configuration. The NoScroll marker tells the platform
 * not to wrap the page in a scroll pane.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProjectConfigurableForm;
import com.jetbrains.php.tools.quality.QualityToolType;
import com.jetbrains.php.tools.quality.QualityToolsOptionsPanel;

import org.jetbrains.annotations.NotNull;

public final class PhpCSFixerConfigurable extends QualityToolProjectConfigurableForm implements Configurable.NoScroll {

  public PhpCSFixerConfigurable(@NotNull Project project) {
    super(project);
  }

  @Override
  public String getHelpTopic() {
    return "reference.settings.php.CSFixer";
  }

  @NotNull
  @Override
  public String getId() {
    return "settings.php.quality.tools.php.cs.fixer";
  }

  @Override
  protected QualityToolsOptionsPanel getQualityToolOptionPanel(QualityToolConfigurationComboBox configurationBox,
                                                               Runnable validate) {
    // The panel gets the combo box of configurations and the validation callback so its edits can
    // trigger revalidation of the form.
    return new PhpCSFixerOptionsPanel(myProject, configurationBox, validate);
  }

  @NotNull
  @Override
  protected QualityToolType<PhpCSFixerConfiguration> getQualityToolType() {
    return PhpCSFixerQualityToolType.INSTANCE;
  }
}
