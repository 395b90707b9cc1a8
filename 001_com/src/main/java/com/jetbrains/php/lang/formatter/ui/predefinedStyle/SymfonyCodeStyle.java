/*
 * Symfony preset built on the PSR-1/PSR-2 style. After the inherited values are set, it turns on
 * spaces after commas and around assignment, additive, multiplicative, bitwise, shift, equality,
 * relational and logical operators, and removes the space around unary operators. Call-argument
 * parentheses go on their own lines. It also removes spaces around concatenation, requires a blank
 * line before return, adds a comma after the last array element and uses camelCase variable names.
 */
package com.jetbrains.php.lang.formatter.ui.predefinedStyle;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.formatter.ui.PhpLanguageCodeStyleSettingsProvider;
import com.jetbrains.php.refactoring.PhpNameStyle;

public final class SymfonyCodeStyle extends PhpLanguageCodeStyleSettingsProvider.PSR1PSR2CodeStyle {
  public SymfonyCodeStyle() {
    super(SYMFONY_2);
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    // Runs first so the values below replace the inherited ones for the same fields.
    super.apply(settings);

    CommonCodeStyleSettings commonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE);
    commonSettings.SPACE_AFTER_COMMA = true;
    commonSettings.SPACE_AROUND_ADDITIVE_OPERATORS = true;
    commonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS = true;
    commonSettings.SPACE_AROUND_BITWISE_OPERATORS = true;
    commonSettings.SPACE_AROUND_EQUALITY_OPERATORS = true;
    commonSettings.SPACE_AROUND_LOGICAL_OPERATORS = true;
    commonSettings.SPACE_AROUND_MULTIPLICATIVE_OPERATORS = true;
    commonSettings.SPACE_AROUND_RELATIONAL_OPERATORS = true;
    commonSettings.SPACE_AROUND_SHIFT_OPERATORS = true;
    commonSettings.SPACE_AROUND_UNARY_OPERATOR = false;
    commonSettings.CALL_PARAMETERS_WRAP = 5;
    commonSettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE = true;
    commonSettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE = true;

    PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    phpSettings.CONCAT_SPACES = false;
    phpSettings.BLANK_LINES_BEFORE_RETURN_STATEMENT = 1;
    phpSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT = true;
    phpSettings.VARIABLE_NAMING_STYLE = PhpNameStyle.Style.CAMEL_CASE;
  }

  /**
   * Display name handed to the base constructor for this preset.
   */
  @NlsSafe private static final String SYMFONY_2 = "Symfony2";
}
