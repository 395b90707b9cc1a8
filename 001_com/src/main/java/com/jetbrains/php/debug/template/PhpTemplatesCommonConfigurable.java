/*
 * Builds the settings page that groups template-debugging configurables supplied by plugins
 * through an extension point. createConfigurables creates each registered entry for this project,
 * and createComponent passes the resulting list to a Kotlin panel builder. Display name and help
 * topic identify the page within the settings tree.
 */
package com.jetbrains.php.debug.template;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.CompositeConfigurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.ex.ConfigurableWrapper;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTemplatesCommonConfigurable extends CompositeConfigurable<PhpTemplateDebugConfigurable> {

  /**
   * Each registration under this id adds one child configurable to the page.
   */
  static ExtensionPointName<ConfigurableEP<PhpTemplateDebugConfigurable>> EP_NAME = ExtensionPointName.create("com.intellij.php.debug.template.configurable");

  private final Project myProject;

  public PhpTemplatesCommonConfigurable(Project project) {
    myProject = project;
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    return PhpTemplatesCommonPanelKt.createPanel(getConfigurables());
  }

  @Override
  protected @NotNull List<PhpTemplateDebugConfigurable> createConfigurables() {
    // Nulls are removed both from the raw extensions and after wrapping, so the panel and the
    // composite logic see only instances that were actually created.
    return Arrays.stream(EP_NAME.getExtensions(myProject))
      .filter(Objects::nonNull)
      .map(ConfigurableWrapper::wrapConfigurable)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  @Override
  public void reset() {
    // Delegates to the base class reset without adding any behaviour of its own.
    super.reset();
  }

  @Override
  public String getDisplayName() {
    return PhpBundle.message("configurable.PhpTemplatesCommonConfigurable.display.name");
  }

  @Override
  public @Nullable String getHelpTopic() {
    return "reference.settings.php.debug.templates";
  }
}
