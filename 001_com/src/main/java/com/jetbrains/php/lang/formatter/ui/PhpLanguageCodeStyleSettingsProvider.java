package com.jetbrains.php.lang.formatter.ui;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpPredefinedCodeStyleBase;

/**
 * The code style of PHP: the PSR-1/PSR-2 preset, on which the PSR-12, PER, Symfony and Laravel presets build.
 */
public final class PhpLanguageCodeStyleSettingsProvider {
  /**
   * Only holds the preset classes; it is never instantiated.
   */
  private PhpLanguageCodeStyleSettingsProvider() {
  }

  /**
   * PSR-1 and PSR-2: class and method braces on their own line, control-structure braces on the same line, cases
   * indented in a switch, lower-case keywords and constants, a blank line after the namespace, no space after a cast.
   */
  public static class PSR1PSR2CodeStyle extends PhpPredefinedCodeStyleBase {
    @NlsSafe private static final String PSR1_PSR2 = "PSR1/PSR2";

    /**
     * Listed as "PSR1/PSR2". The constructor below lets a preset built on this one keep these
     * settings under its own name.
     */
    public PSR1PSR2CodeStyle() {
      this(PSR1_PSR2);
    }

    public PSR1PSR2CodeStyle(String name) {
      super(name);
    }

    @Override
    public void apply(CodeStyleSettings settings) {
      // Base settings come first so the values below override them. A subclass that calls this
      // method then overrides these in turn.
      super.apply(settings);
      CommonCodeStyleSettings commonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);
      commonSettings.CLASS_BRACE_STYLE = CommonCodeStyleSettings.NEXT_LINE;
      commonSettings.METHOD_BRACE_STYLE = CommonCodeStyleSettings.NEXT_LINE;
      commonSettings.BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;
      commonSettings.INDENT_CASE_FROM_SWITCH = true;
      commonSettings.BLANK_LINES_AFTER_PACKAGE = 1;
      commonSettings.BLANK_LINES_AFTER_IMPORTS = 1;
      commonSettings.SPACE_AFTER_TYPE_CAST = false;
      commonSettings.ALIGN_MULTILINE_PARAMETERS = false;
      // Indent options are kept per file type, not per language, so PhpFileType is used here.
      settings.getIndentOptions(com.jetbrains.php.lang.PhpFileType.INSTANCE).USE_TAB_CHARACTER = false;

      PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
      // Both upper-case flags are cleared below, so only the lower-case form is asked for.
      phpSettings.LOWER_CASE_KEYWORDS = true;
      phpSettings.LOWER_CASE_BOOLEAN_CONST = true;
      phpSettings.LOWER_CASE_NULL_CONST = true;
      phpSettings.UPPER_CASE_BOOLEAN_CONST = false;
      phpSettings.UPPER_CASE_NULL_CONST = false;
    }
  }
}
