/*
 * PHP_CodeSniffer inspection whose public fields hold the legacy options with their defaults; the
 * startup transfer activity reads them, and annotation is delegated to the shared annotator proxy.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.php.tools.quality.QualityToolValidationInspection;

import org.jetbrains.annotations.NotNull;

public final class PhpCSValidationInspection extends QualityToolValidationInspection<PhpCSValidationInspection> {
  public boolean IGNORE_WARNINGS = false;

  @NlsSafe
  public String CODING_STANDARD = "PSR2";

  public String CUSTOM_RULESET_PATH = "";

  /**
   * Holds a severity name, which the transfer activity matches by name against the default
   * severities.
   */
  public String WARNING_HIGHLIGHT_LEVEL_NAME = HighlightSeverity.WARNING.myName;

  public boolean SHOW_SNIFF_NAMES = false;

  public boolean USE_INSTALLED_PATHS = false;

  @NlsSafe
  public String INSTALLED_PATHS = "";

  /**
   * Comma-separated list of file extensions.
   */
  public String EXTENSIONS = "php,js,css,inc";

  @NotNull
  @Override
  protected PhpCSAnnotatorProxy getAnnotator() {
    return PhpCSAnnotatorProxy.INSTANCE;
  }

  @Override
  @NlsSafe
  public String getToolName() {
    return "PHP_CodeSniffer";
  }
}
