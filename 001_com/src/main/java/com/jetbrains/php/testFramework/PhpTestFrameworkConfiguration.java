package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpTestFrameworkConfiguration {

  /**
   * Compares two {@link PhpTestFrameworkConfiguration} by taking into account following properties in order:
   * <ul>
   * <li>framework type;</li>
   * <li>local configuration is before shared configuration;</li>
   * <li>comparison by {@link #getPresentableName(Project)}.</li>
   * </ul>
   */
  static int compareTo(@Nullable Project project, @NotNull PhpTestFrameworkConfiguration o1, @NotNull PhpTestFrameworkConfiguration o2) {
    PhpTestFrameworkType type1 = o1.getFrameworkType();
    PhpTestFrameworkType type2 = o2.getFrameworkType();

    // Types are compared by identity and ordered by their own compareTo, so all configurations of
    // one framework type sort together before any further criterion applies.
    if (type1 != type2) {
      return type1.compareTo(type2);
    }

    // Local sorts before shared; when both are local or both are shared, neither branch returns
    // and the order falls to the name.
    if (o1.isLocal() && !o2.isLocal()) {
      return -1;
    }
    if (o2.isLocal() && !o1.isLocal()) {
      return 1;
    }

    // Passing false makes the name comparison case-insensitive, so names differing only in letter
    // case compare as equal.
    return StringUtil.compare(o1.getPresentableName(project), o2.getPresentableName(project), false);
  }

  @NotNull
  @Nls
  String getId(@Nullable Project project);

  @NotNull
  @Nls
  String getPresentableName(@Nullable Project project);

  @Nls
  @NotNull
  String getDescription(@Nullable Project project);

  @NotNull
  PhpTestFrameworkType getFrameworkType();

  void setFrameworkType(@NotNull PhpTestFrameworkType type);


  boolean isLocal();

  /**
   * @return {@code true} if this configuration could be a project level setting and can be saved inside a project level file
   * and can be shared.
   */
  boolean isProjectLevel();

  boolean isAvailable();

  @Nullable
  @NlsSafe
  String getExecutablePath();

  void setExecutablePath(@Nullable String path);

  void setImmediateExecutablePath(@Nullable String path);

  @Nullable
  @NlsSafe
  String getImmediateExecutablePath();

  boolean isUseConfigurationFile();

  void setUseConfigurationFile(boolean useConfigurationFile);

  @Nullable
  @NlsSafe
  String getConfigurationFilePath();

  void setConfigurationFilePath(@Nullable String path);

  @Nullable
  PhpTestFrameworkConfiguration copyWithSettingsSource(@Nullable Project project);

  @NotNull
  PhpTestFrameworkConfiguration copy();

  /**
   * Copies configuration into another object
   */
  @NotNull
  default PhpTestFrameworkConfiguration copyTo(@NotNull final PhpTestFrameworkConfiguration configuration) {
    // Only the type, executable path, configuration-file flag and configuration-file path are
    // copied; the immediate executable path and locality stay as the target already has them.
    configuration.setFrameworkType(getFrameworkType());
    configuration.setExecutablePath(this.getExecutablePath());
    configuration.setUseConfigurationFile(this.isUseConfigurationFile());
    configuration.setConfigurationFilePath(this.getConfigurationFilePath());
    // The target itself is returned, so the call can be chained or used in place of the argument.
    return configuration;
  }
}
