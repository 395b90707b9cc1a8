/*
 * Works out the lowest PHP language level that a Composer version constraint allows.
 * getMinRequiredLanguageLevel first removes spaces that are not separators, then splits the
 * constraint recursively. Alternatives joined by '|' take the minimum of their parts, and
 * conjunctions joined by ',' or whitespace take the maximum. A single constraint goes to
 * parseSingleLanguageLevelInner, which strips an operator prefix and returns the first enum level
 * that meets the bound. Anything that cannot be parsed falls back to the caller's default level.
 */
package com.jetbrains.php.config.composer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.CharFilter;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpLanguageLevel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LanguageLevelComposerParser {

  /**
   * Result of parsing one constraint: the chosen level, whether the bound included that version,
   * whether it named an exact version with no wildcard or '-' suffix, and the operator prefix that
   * was stripped (empty when there was none).
   */
  public static class ParsedComposerLanguageLevel {
    private final PhpLanguageLevel myLevel;
    private final boolean myInclusiveHigher;
    private final boolean myConcreteVersionSpecified;
    private final String myPrefix;

    public ParsedComposerLanguageLevel(PhpLanguageLevel level,
                                       boolean inclusiveHigher,
                                       boolean concreteVersionSpecified,
                                       String prefix) {
      myLevel = level;
      myInclusiveHigher = inclusiveHigher;
      myConcreteVersionSpecified = concreteVersionSpecified;
      myPrefix = prefix;
    }

    public PhpLanguageLevel getLevel() {
      return myLevel;
    }

    public boolean isInclusiveHigher() {
      return myInclusiveHigher;
    }

    public boolean isConcreteVersionSpecified() {
      return myConcreteVersionSpecified;
    }

    public String getPrefix() {
      return myPrefix;
    }
  }

  /**
   * logicalAndSpace drops a whitespace char that comes right after one of these chars or right
   * before an AFTER_CHARS char, because it is only spacing around an operator. Any other
   * whitespace is kept as an AND separator.
   */
  private static final String BEFORE_CHARS = "-,><=|!";
  private static final String AFTER_CHARS = "-,=|";

  public static PhpLanguageLevel getMinRequiredLanguageLevel(final @Nullable String version,
                                                             final PhpLanguageLevel defaultLanguageLevel) {
    if (StringUtil.isEmpty(version)) {
      return defaultLanguageLevel;
    }

    // For example, "^7.4 || ^8.0" becomes "^7.4||^8.0". ">=7.1 <8.0" keeps its middle space
    // because neither '1' nor '<' is in the char sets.
    String normalized = filterUnnecessarySpaces(version);

    // '|' is checked before ',' and whitespace so that OR binds loosest: each alternative is
    // parsed recursively and the lowest level wins.
    if (StringUtil.contains(normalized, "|")) {
      List<String> list = StringUtil.split(normalized, "|");
      return list.stream()
        .map(i -> getMinRequiredLanguageLevel(i, defaultLanguageLevel))
        .min(Enum::compareTo).orElse(defaultLanguageLevel);
    }

    if (StringUtil.contains(normalized, ",")) {
      return handleLogicalAnd(normalized, ",", defaultLanguageLevel);
    }

    // Every whitespace char is turned into a plain space so that one split delimiter also covers
    // tabs and newlines.
    if (StringUtil.containsWhitespaces(normalized)) {
      return handleLogicalAnd(normalized.replaceAll("\\p{javaWhitespace}", " "), " ", defaultLanguageLevel);
    }

    ParsedComposerLanguageLevel parsedComposerLanguageLevel = parseSingleLanguageLevelInner(normalized);
    return parsedComposerLanguageLevel != null ? parsedComposerLanguageLevel.myLevel : defaultLanguageLevel;
  }

  /**
   * Every part of an AND must hold, so the highest of the parts' minimum levels is required;
   * ">=7.1 <8.0" gives the max of the level for 7.1 and PHP530 from "<8.0".
   */
  private static PhpLanguageLevel handleLogicalAnd(final String version,
                                                   final String delimiter,
                                                   final PhpLanguageLevel defaultLanguageLevel) {
    List<String> list = StringUtil.split(version, delimiter);
    return list.stream()
      .map(i -> getMinRequiredLanguageLevel(i, defaultLanguageLevel))
      .max(Enum::compareTo).orElse(defaultLanguageLevel);
  }

  /**
   * Same as the other overload, but uses the project's current level as the fallback.
   */
  public static @NotNull PhpLanguageLevel getMinRequiredLanguageLevel(final @Nullable String version,
                                                                      @NotNull Project project) {
    return getMinRequiredLanguageLevel(version, PhpLanguageLevel.current(project));
  }

  private static boolean isSingleVersionSpecified(final @NotNull String version) {
    return !StringUtil.contains(version, "|") && !StringUtil.contains(version, ",") && !StringUtil.containsWhitespaces(version);
  }

  /**
   * Returns null for null input, or when the constraint still contains '|', ',' or whitespace
   * after space filtering.
   */
  public static @Nullable ParsedComposerLanguageLevel parseSingleLanguageLevel(final @Nullable String version) {
    return version != null ? parseSingleLanguageLevelInner(filterUnnecessarySpaces(version)) : null;
  }

  private static @Nullable ParsedComposerLanguageLevel parseSingleLanguageLevelInner(final @Nullable String __version) {
    if (__version == null || !isSingleVersionSpecified(__version)) {
      return null;
    }

    String version = StringUtil.strip(__version, CharFilter.NOT_WHITESPACE_FILTER);

    boolean concreteVersionSpecified = !version.contains("*");
    // false only for a strict '>' constraint
    boolean inclusiveHigher = true;
    String prefix = "";
    // An upper bound on its own returns PHP530 with inclusiveHigher false, whatever version
    // follows '<'.
    if (StringUtil.startsWithChar(version, '<')) {
      prefix = "<";
      return new ParsedComposerLanguageLevel(PhpLanguageLevel.PHP530, false, true, prefix);
    }

    // Only one branch runs, in this order: ">=" is checked before the plain '>' so it stays
    // inclusive, and a '-' suffix ("7.1-dev" becomes "7.1") marks the version as not concrete.
    if (StringUtil.startsWith(version, ">=")) {
      prefix = ">=";
      version = version.substring(2);
    }
    else if (StringUtil.contains(version, "-")) {
      version = StringUtil.split(version, "-").get(0);
      concreteVersionSpecified = false;
    }
    else if (StringUtil.contains(version, "*")) {
      // For example, "7.*" splits to "7.", is trimmed to "7", and is then padded below to "7.0".
      List<String> split = StringUtil.split(version, "*");
      if (!split.isEmpty()) {
        version = StringUtil.trimEnd(split.get(0), ".");
      }
    }
    else if (StringUtil.startsWithChar(version, '~') || StringUtil.startsWithChar(version, '^')) {
      prefix = String.valueOf(version.charAt(0));
      version = version.substring(1);
    }
    else if (StringUtil.startsWithChar(version, '>')) {
      prefix = String.valueOf(version.charAt(0));
      version = version.substring(1);
      inclusiveHigher = false;
    }

    // A bare major version such as "8" (from "^8") becomes "8.0" before PhpLanguageLevel.parse.
    if (!version.contains(".")) {
      version = version + ".0";
    }

    // "!=X" picks the first level in declaration order that is not X. If X does not parse or no
    // level matches, it falls through to the general lookup with the "!=" removed.
    if (StringUtil.startsWith(version, "!=")) {
      version = version.substring(2);
      PhpLanguageLevel notLanguageLevel = PhpLanguageLevel.parse(version);
      if (notLanguageLevel != null) {
        PhpLanguageLevel minimalRequired =
          ContainerUtil.find(PhpLanguageLevel.values(), p -> p.compareTo(notLanguageLevel) != 0);
        if (minimalRequired != null) {
          return new ParsedComposerLanguageLevel(minimalRequired, false, false, prefix);
        }
      }
    }
    PhpLanguageLevel requiredLevel = PhpLanguageLevel.parse(version);
    if (requiredLevel != null) {
      // Scans the levels in declaration order and returns the first at or above the parsed level,
      // or strictly above it for '>'. The result is null when the version does not parse or no
      // level qualifies.
      for (PhpLanguageLevel level : PhpLanguageLevel.values()) {
        boolean minimalRequired = inclusiveHigher ? level.compareTo(requiredLevel) >= 0 : level.compareTo(requiredLevel) > 0;
        if (minimalRequired) {
          return new ParsedComposerLanguageLevel(level, inclusiveHigher, concreteVersionSpecified, prefix);
        }
      }
    }
   return null;
  }

  /**
   * Keeps every non-whitespace char and only the whitespace that logicalAndSpace treats as a
   * separator; for example, "> = 7" becomes ">=7".
   */
  public static @NotNull String filterUnnecessarySpaces(@NotNull String version) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < version.length(); i++) {
      char charAt = version.charAt(i);
      if (!StringUtil.isWhiteSpace(charAt) || logicalAndSpace(version, i)) {
        result.append(charAt);
      }
    }
    return result.toString();
  }

  /**
   * Judges each whitespace char by its immediate neighbours in the unfiltered string, and returns
   * true at a string edge unless the neighbour on the other side matches.
   */
  private static boolean logicalAndSpace(@NotNull String version, int i) {
    if (i > 0 && StringUtil.containsChar(BEFORE_CHARS, version.charAt(i - 1))) {
      return false;
    }
    if (i < version.length() - 1 && StringUtil.containsChar(AFTER_CHARS, version.charAt(i + 1))) {
      return false;
    }
    return true;
  }
}
