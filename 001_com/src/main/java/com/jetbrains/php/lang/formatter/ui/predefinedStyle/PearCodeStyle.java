package com.jetbrains.php.lang.formatter.ui.predefinedStyle;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpPredefinedCodeStyleBase;

/**
 * PEAR: class and function braces on their own line, the parameters of a multi-line declaration and the elements of a
 * multi-line array between brackets on lines of their own, cases at the indent of their switch.
 */
public class PearCodeStyle extends PhpPredefinedCodeStyleBase {
  @NlsSafe private static final String PEAR = "PEAR";

  public PearCodeStyle() {
    this(PEAR);
  }

  /**
   * Lets presets built on PEAR keep these settings under their own name.
   */
  protected PearCodeStyle(String name) {
    super(name);
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    // Base settings come first so the values below override them.
    super.apply(settings);
    CommonCodeStyleSettings commonSettings = settings.getCommonSettings(getLanguage());
    commonSettings.CLASS_BRACE_STYLE = CommonCodeStyleSettings.NEXT_LINE;
    commonSettings.METHOD_BRACE_STYLE = CommonCodeStyleSettings.NEXT_LINE;
    commonSettings.BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;
    // Unlike PSR-1/PSR-2, case labels stay at the switch's own indent.
    commonSettings.INDENT_CASE_FROM_SWITCH = false;
    // Both brackets go on lines of their own, so a multi-line parameter list or array sits between
    // them.
    commonSettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE = true;
    commonSettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE = true;
    commonSettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE = true;
    commonSettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE = true;
  }
}
