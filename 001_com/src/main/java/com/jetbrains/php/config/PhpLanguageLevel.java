package com.jetbrains.php.config;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A PHP language version; the features of the language depend on it (see {@link PhpLanguageFeature}).
 */
public enum PhpLanguageLevel {
  /**
   * Declare levels oldest first. isAtLeast, isGreaterThan and isLessThan compare by declaration
   * order, so a level declared out of place would compare wrongly.
   */
  PHP530("5.3"), PHP540("5.4"), PHP550("5.5"), PHP560("5.6"), PHP700("7.0"), PHP710("7.1"), PHP720("7.2"), PHP730("7.3"),
  PHP740("7.4"), PHP800("8.0"), PHP810("8.1"), PHP820("8.2"), PHP830("8.3"), PHP840("8.4");

  /** The level of a project that sets none: the newest. */
  public static final PhpLanguageLevel DEFAULT = PHP840;

  private final String myVersion;

  PhpLanguageLevel(String version) {
    myVersion = version;
  }

  /** The level the project is configured for. */
  public static @NotNull PhpLanguageLevel current(@Nullable Project project) {
    return DEFAULT;
  }

  /** The level of a version text such as "7.4" or "8.1.2"; null when it names none. */
  public static @Nullable PhpLanguageLevel parse(@Nullable String version) {
    if (version == null) return null;
    // Only major and minor count. "8.1.2" and " 8.1 " both give PHP810. "8" gives null because it
    // has fewer than two parts. "8.1-dev" gives null because "1-dev" is not a listed minor.
    String[] parts = version.trim().split("\\.");
    if (parts.length < 2) return null;
    String majorMinor = parts[0] + "." + parts[1];
    for (PhpLanguageLevel level : values()) {
      if (level.myVersion.equals(majorMinor)) return level;
    }
    return null;
  }

  /**
   * This is only the major and minor part ("7.4"), the same text parse accepts and the shared
   * configuration stores.
   */
  public @NotNull String getVersionString() {
    return myVersion;
  }

  public @NotNull String getPresentableName() {
    return myVersion;
  }

  public @NotNull String getShortDescription() {
    return "PHP " + myVersion;
  }

  public boolean isAtLeast(@NotNull PhpLanguageLevel other) {
    return compareTo(other) >= 0;
  }

  public boolean isGreaterThan(@NotNull PhpLanguageLevel other) {
    return compareTo(other) > 0;
  }

  public boolean isLessThan(@NotNull PhpLanguageLevel other) {
    return compareTo(other) < 0;
  }

  public boolean hasFeature(@NotNull PhpLanguageFeature feature) {
    return feature.isSupportedBy(this);
  }
}
