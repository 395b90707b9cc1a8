package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.function.Function;

/**
 * Supplies a quality tool's configurations for interpreters of another kind (such as remote ones): it reads and makes
 * them, fills them from the local configuration, and gives their forms. Registered by the plug-in that knows the kind.
 */
public abstract class QualityToolConfigurationProvider<C extends QualityToolConfiguration> {
  /** Whether a stored configuration element of this tag is one of this provider's. */
  public abstract boolean canLoad(@NotNull String tagName);

  /**
   * Null when the element gives no configuration of this provider.
   */
  public abstract @Nullable C load(@NotNull Element element);

  public abstract @NotNull C createConfigurationByInterpreter(@NotNull PhpInterpreter interpreter);

  /** Fills the configuration from the local one; local paths are turned into the interpreter's by the mapper. */
  public abstract void fillSettingsByDefaultValue(@NotNull C settings, @NotNull C localConfiguration,
                                                  @NotNull Function<String, String> pathMapper);

  /**
   * Null when this kind of configuration has no form.
   */
  public abstract @Nullable QualityToolConfigurableForm<C> createConfigurationForm(@NotNull Project project, @NotNull C settings);

  /** A new configuration that is none of the existing ones, or null if the user cancels. */
  public abstract @Nullable C createNewInstance(@Nullable Project project, @NotNull List<C> existingSettings);
}
