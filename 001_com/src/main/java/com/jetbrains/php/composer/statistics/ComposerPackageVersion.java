package com.jetbrains.php.composer.statistics;

import com.intellij.openapi.util.Version;

import org.jetbrains.annotations.NotNull;

/**
 * A package version as a composer.json constraint gives it ({@link ComposerPackageVersionParser}): the version reported
 * (three numeric parts, or "any", "master", "branch") and the kind of constraint it came with.
 */
public final class ComposerPackageVersion {
  /** How the version was constrained: "1.2", ">=1.2", ">1.2", "~1.2", "^1.2", "1.2 - 2.0"; as text, its operator. */
  public enum PackageVersionConstraint {
    /**
     * toString gives the operator, so EQUAL prints as "=" and INTERVAL as "-".
     */
    EQUAL("="), GREATER(">="), STRICT_GREATER(">"), NEXT_SIGNIFICANT("~"), NEXT_SIGNIFICANT_MINOR("^"), INTERVAL("-");

    private final String myOperator;

    PackageVersionConstraint(String operator) {
      myOperator = operator;
    }

    @Override
    public String toString() {
      return myOperator;
    }
  }

  private final String myVersion;
  private final PackageVersionConstraint myConstraint;

  public ComposerPackageVersion(@NotNull String version, @NotNull PackageVersionConstraint constraint) {
    myVersion = version;
    myConstraint = constraint;
  }

  public @NotNull String getVersion() {
    return myVersion;
  }

  public @NotNull PackageVersionConstraint getConstraint() {
    return myConstraint;
  }

  /** Whether this version is a later one than the other; names that are no numbers ("any", "master") compare as no later. */
  public boolean isGreaterThan(@NotNull ComposerPackageVersion other) {
    // Version.parseVersion gives null for text without numeric parts, e.g. "any" or "master".
    Version version = Version.parseVersion(myVersion);
    Version otherVersion = Version.parseVersion(other.myVersion);
    // Either version being null gives false both ways, so neither is later. The parts compare as
    // numbers: "1.10.0" is later than "1.9.0".
    return version != null && otherVersion != null && version.compareTo(otherVersion) > 0;
  }

  @Override
  public String toString() {
    // e.g. GREATER with "1.2.0" prints ">= 1.2.0".
    return myConstraint + " " + myVersion;
  }
}
