/*
 * Creates and describes local test framework configurations for one framework type. It accepts
 * only configurations that report themselves as local, builds the base settings form for them, and
 * creates new PhpTestFrameworkConfigurationIml instances on request. It declines to create one for
 * a remote interpreter. Whether several local configurations may exist is controlled by the
 * php.multiple.testframework.configs.per.interpreter registry flag.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkLocalFactory extends PhpTestFrameworkConfigurationFactory<PhpTestFrameworkConfiguration> {
  /**
   * Evaluated once per instance, after the superclass constructor has run, so the display name is
   * fixed at construction.
   */
  @Nls
  private final String myPresentableName = PhpBundle.message("0.local", getTestFrameworkType().getDisplayName());

  public PhpTestFrameworkLocalFactory(@NotNull PhpTestFrameworkType frameworkType, @Nullable PhpTestFrameworkFormDecorator decorator) {
    super(frameworkType, decorator);
  }

  @Override
  public boolean isSingleInstance() {
    return !Registry.is("php.multiple.testframework.configs.per.interpreter");
  }

  @NotNull
  @Nls
  @Override
  public String getPresentableName() {
    return myPresentableName;
  }

  @Override
  public boolean accepts(@NotNull PhpTestFrameworkConfiguration config) {
    return super.accepts(config) && config.isLocal();
  }

  @NotNull
  @Override
  public PhpTestFrameworkConfigurableForm createBaseForm(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration config) {
    return new PhpTestFrameworkBaseConfigurableForm<>(project, myTestFrameworkType, config);
  }

  @Override
  public PhpTestFrameworkConfiguration createNewInstance(@NotNull Project project,
                                                         @NotNull List<PhpTestFrameworkConfiguration> existingConfigurations) {
    // The existing configurations do not affect the new instance; it starts with only the
    // framework type set.
    return new PhpTestFrameworkConfigurationIml(myTestFrameworkType);
  }

  @Override
  public PhpTestFrameworkConfiguration createByInterpreter(@Nullable PhpInterpreter interpreter) {
    // A null interpreter is treated as local, so a configuration is still created in that case.
    if (interpreter != null && interpreter.isRemote()) {
      return null;
    }
    return new PhpTestFrameworkConfigurationIml(myTestFrameworkType);
  }
}
