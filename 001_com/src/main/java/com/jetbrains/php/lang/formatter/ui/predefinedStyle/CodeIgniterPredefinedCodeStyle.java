/*
 * Defines a predefined PHP code style that first applies the base style and then overwrites a few
 * options: spaces on both sides of unary not, upper-case booleans and null, snake_case variable
 * names, method braces on the next line but class braces at line end, and tab indentation.
 */
package com.jetbrains.php.lang.formatter.ui.predefinedStyle;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.formatter.PhpPredefinedCodeStyleBase;
import com.jetbrains.php.refactoring.PhpNameStyle;

import org.jetbrains.annotations.NotNull;

public final class CodeIgniterPredefinedCodeStyle extends PhpPredefinedCodeStyleBase {

  public CodeIgniterPredefinedCodeStyle() {
    super("CodeIgniter");
  }

  /**
   * Lets a caller reuse these same settings under a different display name.
   */
  public CodeIgniterPredefinedCodeStyle(@NlsContexts.ListItem @NotNull String name) {
    super(name);
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    // Runs first so every assignment below replaces any value the base style puts on the same
    // field.
    super.apply(settings);

    final PhpCodeStyleSettings phpSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    phpSettings.SPACE_BEFORE_UNARY_NOT = true;
    phpSettings.SPACE_AFTER_UNARY_NOT = true;
    phpSettings.UPPER_CASE_BOOLEAN_CONST = true;
    phpSettings.UPPER_CASE_NULL_CONST = true;
    phpSettings.VARIABLE_NAMING_STYLE = PhpNameStyle.Style.SNAKE_CASE;

    final CommonCodeStyleSettings commonSettings = settings.getCommonSettings(this.getLanguage());
    commonSettings.BRACE_STYLE = CommonCodeStyleSettings.NEXT_LINE;
    commonSettings.CLASS_BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;

    // Indent options are looked up by file type, not by language; tabs are switched on in the PHP
    // file type's indent options.
    CommonCodeStyleSettings.IndentOptions indentOptions = settings.getIndentOptions(PhpFileType.INSTANCE);
    indentOptions.USE_TAB_CHARACTER = true;
  }
}
