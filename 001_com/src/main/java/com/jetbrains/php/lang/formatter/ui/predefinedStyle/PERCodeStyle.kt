/*
 * Builds a predefined PHP code style by extending the PSR-1/PSR-2 preset: apply first lets the
 * parent fill the settings, then overwrites chosen language-level common options and PHP-specific
 * custom options on the same CodeStyleSettings object. Options assigned here win over the parent's
 * values, and every option not assigned keeps what the parent set.
 */
package com.jetbrains.php.lang.formatter.ui.predefinedStyle

import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.PhpLanguage
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings
import com.jetbrains.php.lang.formatter.ui.PhpLanguageCodeStyleSettingsProvider

/**
 * The preset's display title comes from the PHP message bundle, and the class is internal to its
 * module.
 */
internal class PERCodeStyle : PhpLanguageCodeStyleSettingsProvider.PSR1PSR2CodeStyle(PhpBundle.message("php.codestyle.per.2.title")) {

    override fun apply(settings: CodeStyleSettings) {
        // Must run before the assignments below; if it ran after them, the parent preset would
        // overwrite them.
        super.apply(settings)

        // Common settings are fetched for the PHP language, so these edits touch only the PHP
        // formatter's common options.
        val commonSettings = settings.getCommonSettings(PhpLanguage.INSTANCE)
        commonSettings.BLANK_LINES_AFTER_PACKAGE = 1
        commonSettings.ALIGN_MULTILINE_EXTENDS_LIST = true

        commonSettings.METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE = true
        commonSettings.METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE = true
        // The same wrap value 5 is also used for call arguments and the extends list, so all three
        // lists wrap alike.
        commonSettings.METHOD_PARAMETERS_WRAP = 5

        commonSettings.CALL_PARAMETERS_LPAREN_ON_NEXT_LINE = true
        commonSettings.CALL_PARAMETERS_RPAREN_ON_NEXT_LINE = true
        commonSettings.CALL_PARAMETERS_WRAP = 5

        commonSettings.ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE = true
        commonSettings.ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE = true

        // Braces are forced on if, do-while, while and for bodies, so single-statement bodies get
        // wrapped in a block.
        commonSettings.IF_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS
        commonSettings.DOWHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS
        commonSettings.WHILE_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS
        commonSettings.FOR_BRACE_FORCE = CommonCodeStyleSettings.FORCE_BRACES_ALWAYS

        commonSettings.EXTENDS_LIST_WRAP = 5

        commonSettings.FOR_STATEMENT_LPAREN_ON_NEXT_LINE = true
        commonSettings.FOR_STATEMENT_RPAREN_ON_NEXT_LINE = true

        // Together with KEEP_BLANK_LINES_AFTER_LBRACE = 0 below, blank lines are removed at both
        // the start and the end of a block.
        commonSettings.KEEP_BLANK_LINES_BEFORE_RBRACE = 0

        //region PHP
        val phpSettings = settings.getCustomSettings(PhpCodeStyleSettings::class.java)

        phpSettings.TREAT_MULTILINE_ARRAYS_AND_LAMBDAS_MULTILINE = false

        phpSettings.BLANK_LINES_AFTER_OPENING_TAG = 1

        phpSettings.KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE = true

        phpSettings.BLANK_LINES_BETWEEN_IMPORTS = 1

        phpSettings.KEEP_BLANK_LINES_AFTER_LBRACE = 0

        // Lower- and upper-case options are set as opposite pairs, so exactly one casing is
        // enabled for null and for boolean constants.
        phpSettings.LOWER_CASE_NULL_CONST = true
        phpSettings.LOWER_CASE_BOOLEAN_CONST = true
        phpSettings.UPPER_CASE_NULL_CONST = false
        phpSettings.UPPER_CASE_BOOLEAN_CONST = false

        phpSettings.ELSE_IF_STYLE = PhpCodeStyleSettings.ElseIfStyle.COMBINE

        phpSettings.NEW_LINE_AFTER_PHP_OPENING_TAG = true
        phpSettings.COMMA_AFTER_LAST_PARAMETER = true
        // Each trailing-comma flag is paired with WHEN_MULTILINE, so the comma is added only when
        // the list spans several lines; match arms and array elements get only the flag, and their
        // style keeps the parent's value.
        phpSettings.COMMA_AFTER_LAST_PARAMETER_STYLE = PhpCodeStyleSettings.PhpAddTrailingCommaStyle.WHEN_MULTILINE

        phpSettings.COMMA_AFTER_LAST_ARGUMENT = true
        phpSettings.COMMA_AFTER_LAST_ARGUMENT_STYLE = PhpCodeStyleSettings.PhpAddTrailingCommaStyle.WHEN_MULTILINE

        phpSettings.COMMA_AFTER_LAST_CLOSURE_USE_VAR = true
        phpSettings.COMMA_AFTER_LAST_CLOSURE_USE_VAR_STYLE = PhpCodeStyleSettings.PhpAddTrailingCommaStyle.WHEN_MULTILINE

        phpSettings.COMMA_AFTER_LAST_MATCH_ARM = true

        phpSettings.COMMA_AFTER_LAST_ARRAY_ELEMENT = true

        phpSettings.FORCE_EMPTY_METHODS_IN_ONE_LINE = true
        phpSettings.FORCE_EMPTY_CLASSES_IN_ONE_LINE = true

        phpSettings.MULTILINE_CHAINED_CALLS_FIRST_CALL_ON_NEW_LINE = true

        phpSettings.FORCE_SHORT_DECLARATION_ARRAY_STYLE = true

        phpSettings.MULTILINE_CLOSURE_LAMBDA_ON_NEW_LINE = true

        // The attribute wrap value is written as a raw number, unlike the brace options, which use
        // named constants.
        phpSettings.ATTRIBUTES_WRAP = 2
        phpSettings.HEREDOC_ON_SAME_LINE = true
        //endregion
    }
}
