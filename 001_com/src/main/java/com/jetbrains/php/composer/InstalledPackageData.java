/*
 * An immutable name and version pair with value equality, so equal pairs can act as set members or
 * map keys.
 */
package com.jetbrains.php.composer;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/**
 * A package Composer has installed, with the version it installed (as composer.lock records them).
 */
public final class InstalledPackageData {
  private final String myName;
  private final String myVersion;

  public InstalledPackageData(@NotNull String name, @NotNull String version) {
    myName = name;
    myVersion = version;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getVersion() {
    return myVersion;
  }

  @Override
  public boolean equals(Object o) {
    // Name and version must both match, so the same package at another version is a different
    // entry.
    return o instanceof InstalledPackageData other && myName.equals(other.myName) && myVersion.equals(other.myVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myVersion);
  }

  @Override
  public String toString() {
    // Name and version separated by one space, e.g. "vendor/pkg 1.0.0".
    return myName + " " + myVersion;
  }
}
