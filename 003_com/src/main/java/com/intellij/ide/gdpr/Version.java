package com.intellij.ide.gdpr;

/** The version of a user agreement, "major.minor"; {@link #UNKNOWN} where none was accepted or it cannot be read. */
public final class Version {
  /**
   * Major -1 marks unknown; isUnknown() checks only the major, so a text of "-3" also reads as
   * unknown.
   */
  public static final Version UNKNOWN = new Version(-1, -1);

  private final int major;
  private final int minor;

  private Version(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }

  public static Version fromString(String text) {
    if (text == null) return UNKNOWN;
    int dot = text.indexOf('.');
    try {
      // With no dot the minor is 0: "3" gives 3.0 and " 2 . 1 " gives 2.1. "2.1.0" leaves "1.0"
      // after the first dot, which does not parse, so it gives UNKNOWN.
      return dot < 0 ? new Version(Integer.parseInt(text.trim()), 0)
                     : new Version(Integer.parseInt(text.substring(0, dot).trim()), Integer.parseInt(text.substring(dot + 1).trim()));
    }
    catch (NumberFormatException e) {
      return UNKNOWN;
    }
  }

  public boolean isUnknown() {
    return major < 0;
  }

  @Override
  public String toString() {
    // UNKNOWN prints as "-1.-1".
    return major + "." + minor;
  }
}
