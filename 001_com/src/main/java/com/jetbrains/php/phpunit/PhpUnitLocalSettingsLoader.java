/*
 * Loads, filters and creates PHPUnit settings for local interpreters. canLoad accepts only the
 * "PhpUnitSettings" tag, and load turns such an element into PhpUnitSettings through
 * XmlSerializer. accepts narrows the base check to local PhpUnitSettings. New settings are built
 * with the custom loader as their load method.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitLocalSettingsLoader extends PhpUnitSettingsLoader {
  private static final String LOCAL_SETTINGS_TAG = "PhpUnitSettings";

  @Override
  public boolean isSingleInstance() {
    // A single instance applies unless the registry flag allows several test framework
    // configurations per interpreter.
    return !Registry.is("php.multiple.testframework.configs.per.interpreter");
  }

  @Override
  public @NotNull @Nls String getPresentableName() {
    return PhpBundle.message("0.local", "PHPUnit");
  }

  @Override
  public boolean accepts(final @NotNull PhpTestFrameworkConfiguration config) {
    return super.accepts(config) && config instanceof PhpUnitSettings && config.isLocal();
  }

  @Override
  public @Nullable UnnamedConfigurable createBaseForm(final @NotNull Project project, final @NotNull PhpTestFrameworkConfiguration sourceSettings) {
    // Settings of any other type get no form.
    if (sourceSettings instanceof PhpUnitSettings) {
      return new PhpUnitConfigurableForm<>(project, (PhpUnitSettings)sourceSettings);
    }
    return null;
  }

  @Override
  public @Nullable PhpUnitSettings load(final @NotNull Element element) {
    return XmlSerializer.deserialize(element, PhpUnitSettings.class);
  }

  @Override
  public PhpUnitSettings createByInterpreter(final @Nullable PhpInterpreter interpreter) {
    // A remote interpreter gets no settings from this loader, while a null interpreter counts as
    // local; createNewInstance relies on that.
    if (interpreter != null && interpreter.isRemote()) {
      return null;
    }
    PhpUnitSettings settings = new PhpUnitSettings();
    settings.setFrameworkType(myTestFrameworkType);
    settings.setLoadMethod(PhpUnitSettings.LoadMethod.CUSTOM_LOADER);
    return settings;
  }

  @Override
  public PhpUnitSettings createNewInstance(@NotNull Project project,
                                           @NotNull List<PhpTestFrameworkConfiguration> existingSettings) {
    // existingSettings is not consulted, so each new instance is built the same way.
    return createByInterpreter(null);
  }

  @Override
  public boolean canLoad(@NotNull String tagName) {
    return LOCAL_SETTINGS_TAG.equals(tagName);
  }
}
