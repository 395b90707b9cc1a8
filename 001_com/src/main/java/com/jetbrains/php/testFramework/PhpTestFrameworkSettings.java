package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serialized under the "settings" tag. The map itself is not serialized directly; persistence goes
 * through getConfigurations/setConfigurations.
 */
@Tag("settings")
public class PhpTestFrameworkSettings {

  /**
   * Put here configuration that has unique id
   */
  private final Map<PhpTestFrameworkKey, PhpTestFrameworkConfiguration> myConfigurations = new ConcurrentHashMap<>();

  /**
   * Two configurations are treated as the same entry when both the interpreter id and the resolved
   * base directory are equal. A null interpreter id is a valid key component.
   */
  public record PhpTestFrameworkKey(@Nullable String interpreterId, @NotNull String baseDir) {}

  /**
   * Add new configuration or return existing one.
   *
   * @param project         current project
   * @param configuration   configuration that we want to add
   * @param interpreterId   given interpreter or, if null, try to get it from configuration itself
   * @param locationContext to determine path to _test framework_
   * @return configuration that will be "managed" by this settings
   */
  public PhpTestFrameworkConfiguration addIfAbsent(
    @Nullable Project project,
    @NotNull PhpTestFrameworkConfiguration configuration,
    @Nullable String interpreterId,
    @Nullable VirtualFile locationContext) {
    PhpTestFrameworkKey key = computeKey(project, configuration, interpreterId, locationContext);
    // putIfAbsent is atomic on the concurrent map, so concurrent callers with equal keys all
    // receive the same stored instance. A later duplicate is dropped rather than replacing the
    // first.
    PhpTestFrameworkConfiguration oldValue = myConfigurations.putIfAbsent(key, configuration);

    return oldValue == null
           ? configuration
           : oldValue;
  }

  /**
   *
   * @param project         current project
   * @param configuration   configuration that we want to add and compute key of
   * @param interpreterId   given interpreter or, if null, try to get it from configuration itself
   * @param locationContext to determine path to _test framework_, if configuration doesn't have executable path
   * @return computed key for given configuration
   */
  public static @NotNull PhpTestFrameworkKey computeKey(
    @Nullable Project project,
    @NotNull PhpTestFrameworkConfiguration configuration,
    @Nullable String interpreterId,
    @Nullable VirtualFile locationContext) {

    // The location context is only used when the configuration has no executable path of its own.
    // With both missing, the path passed on is the empty or null executable path.
    String basePath = StringUtil.isEmpty(configuration.getExecutablePath()) && locationContext != null
      ? locationContext.getPresentableUrl()
      : configuration.getExecutablePath();
    // An explicitly passed interpreter id wins over the one stored in an SDK-dependent
    // configuration. Other configuration types yield a null id.
    interpreterId = interpreterId != null
                    ? interpreterId
                    : configuration instanceof PhpSdkDependentConfiguration sdkConfig ? sdkConfig.getInterpreterId() : null;

    // The path is first resolved for the interpreter and then made base-dir relative. The key
    // therefore holds the normalized form, not the raw executable path.
    basePath = PhpTestFrameworkBySdkConfiguration.getLocalExecutablePath(basePath, interpreterId, project);
    basePath = PhpTestFrameworkConfigurationIml.getBaseDirRelativePath(project, basePath);

    return new PhpTestFrameworkKey(interpreterId, basePath);
  }

  @XCollection(propertyElementName = "configurations",
    elementTypes = {PhpTestFrameworkConfigurationIml.class, PhpTestFrameworkBySdkConfiguration.class})
  public @NotNull List<PhpTestFrameworkConfiguration> getConfigurations() {
    // Returns a snapshot list. Its order follows the concurrent map's iteration, not insertion
    // order.
    return myConfigurations.values().stream().toList();
  }

  public void setConfigurations(@NotNull List<PhpTestFrameworkConfiguration> configurations) {
    setConfigurations(configurations, null);
  }

  public void setConfigurations(@NotNull List<PhpTestFrameworkConfiguration> configurations, @Nullable Project project) {
    // Clearing first makes this a full replacement. Entries in the list that compute equal keys
    // collapse to the first one, so the result may be shorter than the input.
    myConfigurations.clear();
    for (PhpTestFrameworkConfiguration configuration : configurations) {
      // A null project and null context here mean the keys depend only on each configuration's own
      // executable path and interpreter.
      addIfAbsent(project, configuration, null, null);
    }
  }
}
