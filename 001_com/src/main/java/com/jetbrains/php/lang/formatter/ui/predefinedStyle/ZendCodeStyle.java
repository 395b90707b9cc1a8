/*
 * Zend preset that starts from PearCodeStyle and adjusts it. Multi-line arrays and extends lists
 * are aligned, the extends keyword wraps only as needed, and switch cases are indented. It also
 * aligns key-value pairs, keeps the closing parenthesis and opening brace on one line, and uses
 * camelCase variable names.
 */
package com.jetbrains.php.lang.formatter.ui.predefinedStyle;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.refactoring.PhpNameStyle;

public final class ZendCodeStyle extends PearCodeStyle {

  public ZendCodeStyle() {
    super(ZEND);
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    // Passes settings through the Pear style first so the lines below override it.
    super.apply(settings);

    CommonCodeStyleSettings commonSettings = settings.getCommonSettings(getLanguage());
    commonSettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION = true;
    commonSettings.EXTENDS_KEYWORD_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED;
    commonSettings.ALIGN_MULTILINE_EXTENDS_LIST = true;
    commonSettings.INDENT_CASE_FROM_SWITCH = true;
    // Set to false explicitly so array braces and a method's opening parenthesis stay on the
    // current line, whatever value the inherited Pear style left in these fields.
    commonSettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE = false;
    commonSettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE = false;
    commonSettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE = false;

    PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    phpSettings.ALIGN_KEY_VALUE_PAIRS = true;
    phpSettings.KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE = true;
    phpSettings.VARIABLE_NAMING_STYLE = PhpNameStyle.Style.CAMEL_CASE;
  }

  @NlsSafe private static final String ZEND = "Zend";
}
