/*
 * Decides whether a path looks like a PHP_CodeSniffer ruleset file from its extension alone,
 * ignoring case.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public final class PhpCSCustomRulesetAnalyzer {
  public static boolean isCodingStandardFile(@NotNull String path) {
    String extension = FileUtilRt.getExtension(path);
    // For example, ruleset.XML matches on XML and phpcs.xml.dist matches on dist. A path without a
    // dot yields an empty extension and fails.
    return StringUtil.equalsIgnoreCase(extension, "xml") || StringUtil.equalsIgnoreCase(extension, "dist");
  }
}
