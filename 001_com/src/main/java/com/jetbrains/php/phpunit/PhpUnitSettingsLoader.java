/*
 * Base class for extensions registered under the phpUnitSettingsLoader extension point. canLoad
 * reports whether a loader handles a given framework id, and load builds PhpUnitSettings from a
 * JDOM element or returns null. The shared fillSettingsByDefaultValue copies an existing
 * configuration into new settings, rewriting each path through a converter.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationFactory;

import org.jdom.Element;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public abstract class PhpUnitSettingsLoader
  extends PhpTestFrameworkConfigurationFactory<PhpUnitSettings> {

  private final static ExtensionPointName<PhpUnitSettingsLoader> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.phpunit.phpUnitSettingsLoader");

  public static PhpUnitSettingsLoader @NotNull [] getInstances() {
    return EP_NAME.getExtensions();
  }

  /**
   * Binds every loader to the PHPUnit framework type and passes null as the factory's second
   * argument.
   */
  public PhpUnitSettingsLoader() {
    super(PhpUnitFrameworkType.getInstance(), null);
  }

  public abstract boolean canLoad(@NotNull String frameworkId);

  public abstract @Nullable PhpUnitSettings load(@NotNull Element e);

  /**
   * Each path from the base is run through pathConverter. Only a non-empty result overwrites the
   * target, so a converter that returns null or "" leaves the target's existing value in place.
   */
  @Override
  public void fillSettingsByDefaultValue(@NotNull final PhpTestFrameworkConfiguration baseConfiguration,
                                            @NotNull final PhpUnitSettings settings,
                                            @NotNull NullableFunction<String, String> pathConverter) {
    // The cast assumes the base is a PhpUnitSettings. Any other configuration type throws
    // ClassCastException.
    PhpUnitSettings baseSettings = (PhpUnitSettings)baseConfiguration;

    final String newCustomLoader = pathConverter.fun(baseSettings.getCustomLoaderPath());
    if (StringUtil.isNotEmpty(newCustomLoader)) {
      settings.setCustomLoaderPath(newCustomLoader);
    }

    final String newPhpUnitPhar = pathConverter.fun(baseSettings.getPhpUnitPharPath());
    if (StringUtil.isNotEmpty(newPhpUnitPhar)) {
      settings.setPhpUnitPharPath(newPhpUnitPhar);
    }

    final String newConfigurationFile = pathConverter.fun(baseSettings.getConfigurationFilePath());
    if (StringUtil.isNotEmpty(newConfigurationFile)) {
      settings.setConfigurationFilePath(newConfigurationFile);
    }

    final String newBootstrapFile = pathConverter.fun(baseSettings.getBootstrapFilePath());
    if (StringUtil.isNotEmpty(newBootstrapFile)) {
      settings.setBootstrapFilePath(newBootstrapFile);
    }

    final String newParaTestPath = pathConverter.fun(baseSettings.getParaTestPath());
    if (StringUtil.isNotEmpty(newParaTestPath)) {
      settings.setParaTestPath(newParaTestPath);
    }

    // Runs after the paths so that setLoadMethod can resync the immediate path. For example, the
    // base is PHPUNIT_PHAR and its phar converts to "/y", while the target is still CUSTOM_LOADER.
    // setPhpUnitPharPath("/y") then leaves the immediate path unchanged, and this call sets it to
    // "/y".
    settings.setLoadMethod(baseSettings.getLoadMethod());
    settings.setUseConfigurationFile(baseSettings.isUseConfigurationFile());
    settings.setUseBootstrapFile(baseSettings.isUseBootstrapFile());
  }

}
