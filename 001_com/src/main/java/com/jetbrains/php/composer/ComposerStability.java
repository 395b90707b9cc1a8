package com.jetbrains.php.composer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Composer's stability levels, least stable first: dev, alpha, beta, RC, stable. A version's level is read as
 * Composer reads it: "dev-" branches and "-dev" versions are dev, a suffix such as "-alpha2", "b1", "RC3" names its
 * level, anything else (with "patch"/"pl"/"p" suffixes too) is stable. create-project defaults to stable, so only
 * the other levels need to be given (-s).
 */
public enum ComposerStability {
  DEV("dev"), ALPHA("alpha"), BETA("beta"), RC("RC"), STABLE("stable");

  /**
   * The pattern is anchored at the end: an optional separator, a modifier with optional number
   * parts, an optional dev suffix, and build metadata after "+", which is ignored. For
   * "1.0.0-beta2", group 1 is "beta".
   */
  private static final Pattern MODIFIER =
    Pattern.compile("[._-]?(?:(stable|beta|b|RC|alpha|a|patch|pl|p)((?:[.-]?\\d+)*+)?)?([.-]?dev)?(?:\\+.*)?$", Pattern.CASE_INSENSITIVE);

  private final String myId;

  ComposerStability(@NotNull String id) {
    myId = id;
  }

  /** The name Composer gives the level ("dev" … "stable"). */
  public @NotNull String getId() {
    return myId;
  }

  /**
   * Follows declaration order, so reordering the constants changes this result.
   */
  public boolean isMoreStableThan(@NotNull ComposerStability other) {
    return compareTo(other) > 0;
  }

  /** Whether create-project must be told the level (it takes stable by default). */
  public boolean needsToBeSpecified() {
    return this != STABLE;
  }

  public static @NotNull ComposerStability getMostStable() {
    return STABLE;
  }

  /** The level of a level's name, or null. */
  public static @Nullable ComposerStability fromId(@Nullable String id) {
    for (ComposerStability stability : values()) {
      // The match ignores case. A null or unknown name gives null, since equalsIgnoreCase(null) is
      // false.
      if (stability.myId.equalsIgnoreCase(id)) return stability;
    }
    return null;
  }

  /** The level of a version, as Composer's version parser reads it. */
  public static @NotNull ComposerStability getStability(@NotNull String version) {
    // Trims the version and drops everything from a "#" that has text after it; the version is
    // lowercased next, so RC is matched as "rc".
    String v = version.trim().replaceFirst("#.+$", "");
    String lower = v.toLowerCase(Locale.ROOT);
    // Dev branches and "-dev" versions are settled before the pattern. Example: "dev-main" and
    // "2.0.x-dev" are both DEV.
    if (lower.startsWith("dev-") || lower.endsWith("-dev")) return DEV;
    Matcher matcher = MODIFIER.matcher(lower);
    if (matcher.find()) {
      // A dev suffix outranks any modifier: "1.0-beta1.dev" is DEV.
      if (matcher.group(3) != null) return DEV;
      String modifier = matcher.group(1);
      if (modifier != null) {
        switch (modifier) {
          case "beta", "b" -> {
            return BETA;
          }
          case "alpha", "a" -> {
            return ALPHA;
          }
          case "rc" -> {
            return RC;
          }
          // "stable", "patch", "pl" and "p" all count as stable.
          default -> {
            return STABLE;
          }
        }
      }
    }
    // No match, or a version without a modifier such as "1.2.3", is stable.
    return STABLE;
  }
}
