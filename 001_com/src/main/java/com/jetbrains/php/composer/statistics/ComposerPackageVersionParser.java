/*
 * Turns composer version constraint strings into ComposerPackageVersion values. Each value holds
 * either a normalized "major.minor.bugfix" or one of the labels any, master or branch, plus a
 * constraint kind. parseAllVersions splits on "|" and hands each alternative to parseVersion.
 * parseVersion splits AND groups on commas or whitespace, keeps the greatest part via findMax, and
 * maps the leading operator to a constraint before parseSimpleVersion normalizes the text. Upper
 * bounds starting with '<' yield null, so they drop out of every result.
 */
package com.jetbrains.php.composer.statistics;

import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.composer.LanguageLevelComposerParser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * More or less case insensitive version parser according to composer specification.<br/>
 */
public final class ComposerPackageVersionParser {

  private static final String ANY_VERSION = "*";
  private static final String ANY_REPORTED = "any";
  private static final String MASTER_VERSION = "dev-master";
  private static final String MASTER_REPORTED = "master";
  private static final String BRANCH_VERSION = "dev-";
  private static final String BRANCH_REPORTED = "branch";

  @NotNull
  public static List<ComposerPackageVersion> parseAllVersions(@Nullable String version) {
    if (StringUtil.isEmptyOrSpaces(version)) {
      return ContainerUtil.emptyList();
    }
    String filtered = LanguageLevelComposerParser.filterUnnecessarySpaces(version);
    version = filtered;
    if (StringUtil.contains(version, "|")) {
      List<String> orVersions = StringUtil.split(version, "|");
      return ContainerUtil.mapNotNull(orVersions, v -> parseVersion(v));
    }
    else {
      ComposerPackageVersion parsed = parseVersion(version);
      return parsed != null ? new SmartList<>(parsed) : ContainerUtil.emptyList();
    }
  }

  @Nullable
  public static ComposerPackageVersion parseVersion(@Nullable String version) {
    if (StringUtil.isEmptyOrSpaces(version) || StringUtil.contains(version, "|")) {
      return null;
    }
    if (StringUtil.contains(version, ",")) {
      List<String> andVersions = StringUtil.split(version, ",");
      return findMax(ContainerUtil.mapNotNull(andVersions, v -> parseVersion(v)));
    }
    if (StringUtil.containsWhitespaces(version)) {
      List<String> andVersions = StringUtil.split(version.replaceAll("\\p{javaWhitespace}", " "), " ");
      return findMax(ContainerUtil.mapNotNull(andVersions, v -> parseVersion(v)));
    }
    if (StringUtil.startsWithChar(version, '<')) {
      return null;
    }
    // ">=" must be tested before ">", or ">=1.0" would be read as STRICT_GREATER of "=1.0".
    if (StringUtil.startsWith(version, ">=")) {
      return parseSimpleVersion(version.substring(2), ComposerPackageVersion.PackageVersionConstraint.GREATER);
    }
    if (StringUtil.startsWithChar(version, '>')) {
      return parseSimpleVersion(version.substring(1), ComposerPackageVersion.PackageVersionConstraint.STRICT_GREATER);
    }
    if (StringUtil.startsWithChar(version, '~')) {
      return parseSimpleVersion(version.substring(1), ComposerPackageVersion.PackageVersionConstraint.NEXT_SIGNIFICANT);
    }
    if (StringUtil.startsWithChar(version, '^')) {
      return parseSimpleVersion(version.substring(1), ComposerPackageVersion.PackageVersionConstraint.NEXT_SIGNIFICANT_MINOR);
    }
    if (StringUtil.contains(version, "-")) {
      // Branch names are caught here, before the split below, so that "dev-feature" is not read as
      // a two-part range. This match is case-sensitive.
      if (MASTER_VERSION.equals(version) || version.startsWith(BRANCH_VERSION)) {
        return parseSimpleVersion(version, ComposerPackageVersion.PackageVersionConstraint.EQUAL);
      }
      List<String> split = StringUtil.split(version, "-");
      // In a range such as "1.0-2.0", only the lower bound is returned, as INTERVAL. If the right
      // part does not parse, the left part is kept as EQUAL. Any other number of parts falls
      // through to parsing the whole string as EQUAL.
      if (split.size() == 2) {
        ComposerPackageVersion toVersion = parseSimpleVersion(split.get(1), ComposerPackageVersion.PackageVersionConstraint.EQUAL);
        return parseSimpleVersion(split.get(0), toVersion != null ?
                                                ComposerPackageVersion.PackageVersionConstraint.INTERVAL :
                                                ComposerPackageVersion.PackageVersionConstraint.EQUAL);
      }
    }
    return parseSimpleVersion(version, ComposerPackageVersion.PackageVersionConstraint.EQUAL);
  }

  @Nullable
  public static ComposerPackageVersion parseSimpleVersion(@NotNull String version,
                                                          @NotNull ComposerPackageVersion.PackageVersionConstraint constraint) {
    version = StringUtil.toLowerCase(version);
    version = StringUtil.trimStart(version, "v");
    if (ANY_VERSION.equals(version)) {
      return new ComposerPackageVersion(ANY_REPORTED, constraint);
    }
    if (MASTER_VERSION.equals(version)) {
      return new ComposerPackageVersion(MASTER_REPORTED, constraint);
    }
    if (version.startsWith(BRANCH_VERSION)) {
      return new ComposerPackageVersion(BRANCH_REPORTED, constraint);
    }
    // A wildcard after a prefix is cut off, so "1.2.*" is parsed as "1.2.". A lone "*" was already
    // handled above.
    int i = version.indexOf(ANY_VERSION);
    if (i > 0) {
      version = version.substring(0, i);
    }
    Version parsed = Version.parseVersion(version);
    if (parsed == null) {
      return null;
    }
    // Only major, minor and bugfix are kept from the parsed version.
    return new ComposerPackageVersion(parsed.major + "." + parsed.minor + "." + parsed.bugfix, constraint);
  }

  @Nullable
  private static ComposerPackageVersion findMax(@NotNull List<ComposerPackageVersion> versions) {
    if (versions.size() < 2) {
      return ContainerUtil.getFirstItem(versions);
    }
    ComposerPackageVersion max = versions.get(0);
    for (int i = 1; i < versions.size(); i++) {
      ComposerPackageVersion next = versions.get(i);
      if (next.isGreaterThan(max)) {
        max = next;
      }
    }
    return max;
  }
}
