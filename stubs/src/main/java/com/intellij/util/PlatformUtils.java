// Stand-in for the platform's PlatformUtils: which IDE of the family runs, by its platform prefix (the system property
// idea.platform.prefix; none means the base IDE).
package com.intellij.util;

public final class PlatformUtils {
  /** The platform prefix of the family's PHP IDE. */
  public static final String PHP_PREFIX = "PhpStorm";

  private PlatformUtils() {
  }

  public static String getPlatformPrefix() {
    return System.getProperty("idea.platform.prefix", "idea");
  }

  public static boolean isIntelliJ() {
    String prefix = getPlatformPrefix();
    return prefix.equals("idea") || prefix.equals("Idea");
  }

  /** Whether the family's commercial Java IDE runs (the platform prefix "idea"): this host runs as the base IDE. */
  public static boolean isIdeaUltimate() {
    return getPlatformPrefix().equals("idea");
  }

  /** Whether the family's PHP IDE runs (the platform prefix {@link #PHP_PREFIX}). */
  public static boolean isPhpStorm() {
    return getPlatformPrefix().equals(PHP_PREFIX);
  }

  /** Whether the family's C/C++ IDE runs: this host never is that IDE. */
  public static boolean isCLion() {
    // Always false in this stub, unlike the platform, which checks for the prefix "CLion".
    return false;
  }

  /** Whether the family's Apple-platform IDE runs: this host never is that IDE. */
  public static boolean isAppCode() {
    return false;
  }

  /** Whether the IDE runs as the back end of a separate editor front end (by its own platform prefix). */
  public static boolean isFleetBackend() {
    return getPlatformPrefix().equals("FleetBackend");
  }
}
