// Stand-in for the platform's Version: a major.minor.bugfix version, parsed from text and compared.
package com.intellij.openapi.util;

public final class Version implements Comparable<Version> {
  public final int major;
  public final int minor;
  public final int bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  /** The version at the start of the text ("1.2.3", "1.2", "7"), or null. */
  public static Version parseVersion(String version) {
    if (version == null) return null;
    String[] parts = version.trim().split("[.\\-+ ]", -1);
    int[] numbers = new int[3];
    int count = 0;
    for (String part : parts) {
      if (count == 3 || part.isEmpty() || !part.chars().allMatch(Character::isDigit)) break;
      try {
        numbers[count++] = Integer.parseInt(part);
      }
      catch (NumberFormatException e) {
        break;
      }
    }
    return count == 0 ? null : new Version(numbers[0], numbers[1], numbers[2]);
  }

  public boolean isOrGreaterThan(int major) {
    return isOrGreaterThan(major, 0, 0);
  }

  public boolean isOrGreaterThan(int major, int minor) {
    return isOrGreaterThan(major, minor, 0);
  }

  public boolean isOrGreaterThan(int major, int minor, int bugfix) {
    return compareTo(new Version(major, minor, bugfix)) >= 0;
  }

  public boolean lessThan(int major, int minor) {
    return !isOrGreaterThan(major, minor);
  }

  @Override
  public int compareTo(Version o) {
    if (major != o.major) return Integer.compare(major, o.major);
    if (minor != o.minor) return Integer.compare(minor, o.minor);
    return Integer.compare(bugfix, o.bugfix);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version)o) == 0;
  }

  @Override
  public int hashCode() {
    return (major * 31 + minor) * 31 + bugfix;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + bugfix;
  }
}
