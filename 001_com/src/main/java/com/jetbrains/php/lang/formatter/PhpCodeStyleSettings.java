/*
 * A plain holder of options: one object is made per settings container and registered under the id
 * given to the base constructor, and its public fields are read directly. Booleans come first,
 * then ints and enums; the brace and wrap ints take CommonCodeStyleSettings constants, and
 * visibility and naming style reuse enums from elsewhere in the plugin.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.PhpNameStyle;

/**
 * The PHP code style options beyond the common ones: what the formatter, the PHPDoc formatter, the code generators and
 * the import optimizer follow. Field names are the option ids (the settings are stored by field name).
 */
@SuppressWarnings("unused")
public class PhpCodeStyleSettings extends CustomCodeStyleSettings {
  /** When a trailing comma goes after the last item of a list. */
  public enum PhpAddTrailingCommaStyle {
    /**
     * WHEN_MULTILINE asks for the comma only in lists that span several lines; the three
     * COMMA_AFTER_LAST_*_STYLE fields below use this enum, each starting at NEVER.
     */
    NEVER, WHEN_MULTILINE, ALWAYS
  }

  /** How "else if" is written: as it stands, joined into "elseif", or split into "else if". */
  public enum ElseIfStyle {
    /**
     * ELSE_IF_STYLE starts at AS_IS, so existing code keeps its spelling unless another style is
     * picked.
     */
    AS_IS, COMBINE, SEPARATE
  }

  /** Where "null" goes in a PHPDoc type: anywhere, first or last. */
  public enum PhpDocNullPosition {
    /**
     * Read through NULL_TYPE_POSITION, which starts at DONT_FORCE; for a type written "null|int",
     * IN_THE_END asks for "int|null".
     */
    DONT_FORCE, IN_THE_BEGINNING, IN_THE_END
  }

  /** How generated getters and setters are ordered. */
  public enum GettersSettersOrderStyle {
    /**
     * GETTERS_SETTERS_ORDER_STYLE starts at GETTERS_FIRST.
     */
    GETTERS_FIRST, SETTERS_FIRST, GETTERS_AND_SETTERS_TOGETHER
  }

  /** How use statements are sorted. */
  public enum ImportSorting {
    /**
     * IMPORT_SORTING starts at ALPHABETIC; DONT_SORT keeps the order as written.
     */
    DONT_SORT, ALPHABETIC, BY_LENGTH
  }

  /**
   * Booleans that start false come first, then those that start true, with SPACES_AROUND_ARROW the
   * one false value among the latter; a changed default alters what every scheme without a saved
   * value gets.
   */
  public boolean ALIGN_ASSIGNMENTS = false;
  public boolean ALIGN_CLASS_CONSTANTS = false;
  public boolean ALIGN_ENUM_CASES = false;
  public boolean ALIGN_INLINE_COMMENTS = false;
  public boolean ALIGN_KEY_VALUE_PAIRS = false;
  public boolean ALIGN_MATCH_ARM_BODIES = false;
  public boolean ALIGN_NAMED_ARGUMENTS = false;
  /**
   * These booleans sit beside the three-valued COMMA_AFTER_LAST_*_STYLE enums for arguments,
   * parameters and closure use variables further down; match arms and array elements have only a
   * boolean.
   */
  public boolean COMMA_AFTER_LAST_ARGUMENT = false;
  public boolean COMMA_AFTER_LAST_CLOSURE_USE_VAR = false;
  public boolean COMMA_AFTER_LAST_MATCH_ARM = false;
  public boolean COMMA_AFTER_LAST_PARAMETER = false;
  public boolean FORCE_EMPTY_CLASSES_IN_ONE_LINE = false;
  public boolean FORCE_EMPTY_METHODS_IN_ONE_LINE = false;
  public boolean HEREDOC_ON_SAME_LINE = false;
  public boolean IF_LPAREN_ON_NEXT_LINE = false;
  public boolean IF_RPAREN_ON_NEXT_LINE = false;
  public boolean MULTILINE_CHAINED_CALLS_SEMICOLON_ON_NEW_LINE = false;
  public boolean MULTILINE_CLOSURE_LAMBDA_ON_NEW_LINE = false;
  public boolean NEW_LINE_AFTER_PHP_OPENING_TAG = false;
  public boolean PHPDOC_BLANK_LINE_BEFORE_TAGS = false;
  public boolean PHPDOC_USE_FQCN = false;
  public boolean RETURN_TYPE_ON_NEW_LINE = false;
  public boolean SORT_PHPDOC_ELEMENTS = false;
  public boolean SPACES_AROUND_PIPE_IN_UNION_TYPE = false;
  public boolean SPACES_AROUND_VAR_WITHIN_BRACKETS = false;
  public boolean SPACE_AFTER_UNARY_NOT = false;
  public boolean SPACE_BEFORE_COLON_IN_ENUM_BACKED_TYPE = false;
  public boolean SPACE_BEFORE_COLON_IN_NAMED_ARGUMENT = false;
  public boolean SPACE_BEFORE_COLON_IN_RETURN_TYPE = false;
  public boolean SPACE_BEFORE_UNARY_NOT = false;
  public boolean SPACE_BETWEEN_TERNARY_QUEST_AND_COLON = false;
  /**
   * The upper-case pair starts false, while the matching lower-case options further down start
   * true.
   */
  public boolean UPPER_CASE_BOOLEAN_CONST = false;
  public boolean UPPER_CASE_NULL_CONST = false;
  public boolean ALIGN_PHPDOC_COMMENTS = true;
  public boolean ALIGN_PHPDOC_PARAM_NAMES = true;
  public boolean COMMA_AFTER_LAST_ARRAY_ELEMENT = true;
  public boolean CONCAT_SPACES = true;
  public boolean FORCE_SHORT_DECLARATION_ARRAY_STYLE = true;
  public boolean INDENT_CODE_IN_PHP_TAGS = true;
  public boolean KEEP_RPAREN_AND_LBRACE_ON_ONE_LINE = true;
  public boolean LOWER_CASE_BOOLEAN_CONST = true;
  public boolean LOWER_CASE_KEYWORDS = true;
  public boolean LOWER_CASE_NULL_CONST = true;
  public boolean MULTILINE_CHAINED_CALLS_FIRST_CALL_ON_NEW_LINE = true;
  public boolean PHPDOC_BLANK_LINES_AROUND_PARAMETERS = true;
  public boolean PHPDOC_KEEP_BLANK_LINES = true;
  public boolean PHPDOC_WRAP_LONG_LINES = true;
  public boolean SPACES_AROUND_ARROW = false;
  public boolean SPACES_AROUND_NULL_COALESCE_OPERATOR = true;
  public boolean SPACES_WITHIN_SHORT_ECHO_TAGS = true;
  public boolean SPACE_AFTER_COLON_IN_ENUM_BACKED_TYPE = true;
  public boolean SPACE_AFTER_COLON_IN_NAMED_ARGUMENT = true;
  public boolean SPACE_AFTER_COLON_IN_RETURN_TYPE = true;
  public boolean SPACE_AROUND_ASSIGNMENT_IN_DECLARE = true;
  public boolean SPACE_BEFORE_CLOSURE_LEFT_PARENTHESIS = true;
  public boolean SPACE_BEFORE_SHORT_CLOSURE_LEFT_PARENTHESIS = true;
  public boolean TREAT_MULTILINE_ARRAYS_AND_LAMBDAS_MULTILINE = true;
  /**
   * Brace style and wrap options hold CommonCodeStyleSettings int constants rather than an enum,
   * so only those constant values belong in them.
   */
  public int ANONYMOUS_BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;
  public int NAMESPACE_BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;
  public int ATTRIBUTES_WRAP = CommonCodeStyleSettings.DO_NOT_WRAP;
  public int PARAMETERS_ATTRIBUTES_WRAP = CommonCodeStyleSettings.DO_NOT_WRAP;
  public int GROUP_USE_WRAP = CommonCodeStyleSettings.DO_NOT_WRAP;
  /**
   * Counts of blank lines or spaces, where zero means none; the three PHPDOC_PARAM_SPACES values
   * give one space each between tag, type, name and description by default.
   */
  public int BLANK_LINES_AFTER_FUNCTION = 1;
  public int BLANK_LINES_AFTER_OPENING_TAG = 0;
  public int BLANK_LINES_AROUND_CONSTANTS = 0;
  public int BLANK_LINES_AROUND_ENUM_CASES = 0;
  public int BLANK_LINES_BEFORE_RETURN_STATEMENT = 0;
  public int BLANK_LINES_BETWEEN_IMPORTS = 0;
  public int KEEP_BLANK_LINES_AFTER_LBRACE = 2;
  public int PHPDOC_PARAM_SPACES_BETWEEN_TAG_AND_TYPE = 1;
  public int PHPDOC_PARAM_SPACES_BETWEEN_TYPE_AND_NAME = 1;
  public int PHPDOC_PARAM_SPACES_BETWEEN_NAME_AND_DESCRIPTION = 1;
  public int PLACE_PARENS_FOR_CONSTRUCTOR = 0;
  /** The order of the PHPDoc tags when doc comments are sorted (SORT_PHPDOC_ELEMENTS): the lower weight first. */
  public int PARAM_TAG_WEIGHT = 0;
  public int RETURN_TAG_WEIGHT = 1;
  public int THROWS_TAG_WEIGHT = 2;
  public int UNKNOWN_TAG_WEIGHT = Integer.MAX_VALUE;
  public PhpAddTrailingCommaStyle COMMA_AFTER_LAST_ARGUMENT_STYLE = PhpAddTrailingCommaStyle.NEVER;
  public PhpAddTrailingCommaStyle COMMA_AFTER_LAST_PARAMETER_STYLE = PhpAddTrailingCommaStyle.NEVER;
  public PhpAddTrailingCommaStyle COMMA_AFTER_LAST_CLOSURE_USE_VAR_STYLE = PhpAddTrailingCommaStyle.NEVER;
  public ElseIfStyle ELSE_IF_STYLE = ElseIfStyle.AS_IS;
  public PhpDocNullPosition NULL_TYPE_POSITION = PhpDocNullPosition.DONT_FORCE;
  public GettersSettersOrderStyle GETTERS_SETTERS_ORDER_STYLE = GettersSettersOrderStyle.GETTERS_FIRST;
  public ImportSorting IMPORT_SORTING = ImportSorting.ALPHABETIC;
  /**
   * Fields start out private, and getter, setter and variable names start out in camel case.
   */
  public PhpModifier.Access FIELDS_DEFAULT_VISIBILITY = PhpModifier.Access.PRIVATE;
  public PhpNameStyle.Style GETTERS_SETTERS_NAMING_STYLE = PhpNameStyle.Style.CAMEL_CASE;
  public PhpNameStyle.Style VARIABLE_NAMING_STYLE = PhpNameStyle.Style.CAMEL_CASE;

  public PhpCodeStyleSettings(CodeStyleSettings container) {
    // The id given here is the tag name under which these options are kept in the container, so it
    // must stay the same for stored settings to be found.
    super("PHPCodeStyleSettings", container);
  }
}
