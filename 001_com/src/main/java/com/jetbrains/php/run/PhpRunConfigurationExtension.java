/*
 * Abstract base for extensions of PHP run configurations, found through the extension point below;
 * each extension reports via isApplicable whether it applies to a possibly null interpreter.
 */
package com.jetbrains.php.run;

import com.intellij.execution.configuration.RunConfigurationExtensionBase;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.SettingsEditor;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRunConfigurationExtension extends RunConfigurationExtensionBase<PhpRunConfiguration<?>> {

  protected static final ExtensionPointName<PhpRunConfigurationExtension> EP_NAME =
    ExtensionPointName.create("com.intellij.phpRunConfigurationExtension");

  /**
   * Only narrows the type parameter to PHP run configurations; the editor itself comes unchanged
   * from the base class.
   */
  @Override
  public @Nullable <P extends PhpRunConfiguration<?>> SettingsEditor<P> createEditor(@NotNull P configuration) {
    return super.createEditor(configuration);
  }

  /**
   * Returns true if extension is applicable to passed interpreter
   */
  public abstract boolean isApplicable(@Nullable PhpInterpreter interpreter);
}
