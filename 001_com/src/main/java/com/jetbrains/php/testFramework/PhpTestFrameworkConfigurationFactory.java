/*
 * Abstract factory for the configurations of one test framework type. It checks whether a
 * configuration belongs to that type, builds a settings form (wrapped by the optional decorator),
 * creates new instances, and copies default values from an existing configuration through a path
 * converter. It also orders factories for sorting. Subclasses supply the name, the base form and
 * how instances are created.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkConfigurationFactory<S extends PhpTestFrameworkConfiguration>
  implements Comparable<PhpTestFrameworkConfigurationFactory> {
  @NotNull
  protected final PhpTestFrameworkType myTestFrameworkType;
  @Nullable
  protected final PhpTestFrameworkFormDecorator myDecorator;

  /**
   * The decorator may be null; createForm then returns the base form unchanged.
   */
  public PhpTestFrameworkConfigurationFactory(@NotNull final PhpTestFrameworkType type, @Nullable final PhpTestFrameworkFormDecorator decorator) {
    myTestFrameworkType = type;
    myDecorator = decorator;
  }

  public boolean isSingleInstance() {
    return false;
  }

  @NotNull
  @Nls
  public abstract String getPresentableName();

  @NotNull
  public PhpTestFrameworkType getTestFrameworkType() {
    return myTestFrameworkType;
  }

  /**
   * Types are compared by identity, so a configuration is accepted only when its framework type is
   * the very same object as this factory's type.
   */
  public boolean accepts(@NotNull PhpTestFrameworkConfiguration config) {
    return (getTestFrameworkType() == config.getFrameworkType());
  }

  @Nullable
  public UnnamedConfigurable createForm(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration config) {
    UnnamedConfigurable form = createBaseForm(project, config);
    // Decoration happens only when the base form is a PhpTestFrameworkBaseConfigurableForm and a
    // decorator exists; otherwise the base form, possibly null, is returned as is.
    if (form instanceof PhpTestFrameworkBaseConfigurableForm && myDecorator != null) {
      return myDecorator.decorate(project, ((PhpTestFrameworkBaseConfigurableForm)form));
    }
    return form;
  }

  @Nullable
  public abstract UnnamedConfigurable createBaseForm(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration config);

  public abstract S createNewInstance(@NotNull Project project, @NotNull List<PhpTestFrameworkConfiguration> configurations);

  public abstract S createByInterpreter(@Nullable PhpInterpreter localInterpreter);

  public void fillSettingsByDefaultValue(@NotNull PhpTestFrameworkConfiguration baseConfiguration,
                                         @NotNull S settings,
                                         @NotNull NullableFunction<String, String> pathConverter) {
    // Each path goes through the converter first; a null or empty result leaves the existing value
    // in settings untouched.
    String newPath = pathConverter.fun(baseConfiguration.getExecutablePath());
    if (StringUtil.isNotEmpty(newPath)) {
      settings.setExecutablePath(newPath);
    }
    String newConfigurationFile = pathConverter.fun(baseConfiguration.getConfigurationFilePath());
    if (StringUtil.isNotEmpty(newConfigurationFile)) {
      settings.setConfigurationFilePath(newConfigurationFile);
    }
    // Unlike the paths, this flag is always copied.
    settings.setUseConfigurationFile(baseConfiguration.isUseConfigurationFile());
  }

  /**
   * Criteria:
   * <ol>
   * <li>Test framework type</li>
   * <li>{@link #isSingleInstance()}</li>
   * <li>{@link #getPresentableName()}</li>
   * </ol>
   */
  @Override
  public int compareTo(@NotNull PhpTestFrameworkConfigurationFactory factory) {
    int types = myTestFrameworkType.compareTo(factory.getTestFrameworkType());
    if (types != 0) {
      return types;
    }
    boolean single1 = isSingleInstance();
    boolean single2 = factory.isSingleInstance();
    // Within one type, single-instance factories sort first: for example, single1 = false and
    // single2 = true returns 1, so this factory goes after the other.
    if (!single1 && single2) {
      return 1;
    }
    else if (single1 && !single2) {
      return -1;
    }
    // The final tie-break compares presentable names case-sensitively, since ignoreCase is false.
    return StringUtil.compare(getPresentableName(), factory.getPresentableName(), false);
  }
}
