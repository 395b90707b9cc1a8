/*
 * Extracts from the text printed by a Composer update simulation which packages would move to
 * which version. Each line is tried against the "Updating" format and, when that does not match,
 * against the "Upgrading" format.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class ComposerUpdateOutputParser {
  /**
   * E.g. "Updating vendor/pkg (1.0.0) to vendor/pkg (1.2.0)" maps vendor/pkg to 1.2.0.
   */
  private static final Pattern UPDATE_REGEXP_V1 = Pattern.compile("Updating\\s(?<initialPackage>.+)\\s\\((?<initialVersion>.+)\\)\\sto\\s(?<targetPackage>.+)\\s\\((?<targetVersion>.+)\\)");
  /**
   * E.g. "Upgrading vendor/pkg (1.0.0 => 1.2.0)" maps vendor/pkg to 1.2.0.
   */
  private static final Pattern UPDATE_REGEXP_V2 = Pattern.compile("Upgrading\\s(?<initialPackage>.+)\\s\\((?<initialVersion>.+)\\s=>\\s(?<targetVersion>.+)\\)");

  public static @NotNull Map<@NlsSafe String, @NlsSafe String> parseReadyToUpdatePackages(@NotNull String commandOutput) {
    String[] lines = StringUtil.splitByLines(commandOutput);
    Map<String, String> packageToAvailableUpdateVersion = new HashMap<>();

    for (String line : lines) {
      // The wrapped sequence throws once matching runs past 1000 ms, so one pathological line
      // cannot stall the parse.
      Matcher matcher = UPDATE_REGEXP_V1.matcher(StringUtil.newBombedCharSequence(line, 1000));
      if (matcher.find()) {
        String packageName = matcher.group("initialPackage");
        String availableUpdateVersion = matcher.group("targetVersion");
        // A later line for the same package overwrites the earlier version; empty output gives an
        // empty map.
        packageToAvailableUpdateVersion.put(packageName, availableUpdateVersion);
      }
      else {
        matcher = UPDATE_REGEXP_V2.matcher(StringUtil.newBombedCharSequence(line, 1000));
        if (matcher.find()) {
          String packageName = matcher.group("initialPackage");
          String availableUpdateVersion = matcher.group("targetVersion");
          packageToAvailableUpdateVersion.put(packageName, availableUpdateVersion);
        }
      }
    }

    return packageToAvailableUpdateVersion;
  }
}
