/*
 * Laravel preset built on the PSR-1/PSR-2 style: it adds a space after type casts and wraps array
 * initializers only as needed. It puts two spaces between each part of a PHPDoc @param line
 * without aligning names or comments, and drops spaces around concatenation.
 */
package com.jetbrains.php.lang.formatter.ui.predefinedStyle;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.formatter.ui.PhpLanguageCodeStyleSettingsProvider;

public final class LaravelCodeStyle extends PhpLanguageCodeStyleSettingsProvider.PSR1PSR2CodeStyle {
  public LaravelCodeStyle() {
    super(LARAVEL);
  }
  @Override
  public void apply(CodeStyleSettings settings) {
    // Must come before the assignments below so they override the inherited PSR-1/PSR-2 values.
    super.apply(settings);

    CommonCodeStyleSettings commonSettings = settings.getCommonSettings(getLanguage());
    commonSettings.SPACE_AFTER_TYPE_CAST = true;
    commonSettings.ARRAY_INITIALIZER_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED;

    PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    phpSettings.PHPDOC_PARAM_SPACES_BETWEEN_TAG_AND_TYPE = 2;
    phpSettings.PHPDOC_PARAM_SPACES_BETWEEN_TYPE_AND_NAME = 2;
    phpSettings.PHPDOC_PARAM_SPACES_BETWEEN_NAME_AND_DESCRIPTION = 2;
    phpSettings.ALIGN_PHPDOC_PARAM_NAMES = false;
    phpSettings.ALIGN_PHPDOC_COMMENTS = false;
    phpSettings.CONCAT_SPACES = false;
  }

  @NlsSafe private static final String LARAVEL = "Laravel";
}
