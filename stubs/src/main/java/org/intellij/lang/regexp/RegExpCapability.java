// Stand-in for the platform's RegExpCapability: the features a regular-expression dialect has (of them the lexer here
// honours comment mode: white space and #-comments are not part of the pattern).
package org.intellij.lang.regexp;

/**
 * The platform's enum has more values.
 */
public enum RegExpCapability {
  DANGLING_METACHARACTERS,
  OMIT_NUMBERS_IN_QUANTIFIERS,
  POSIX_BRACKET_EXPRESSIONS,
  UNICODE_CATEGORY_SHORTHAND,
  EXTENDED_UNICODE_CHARACTER,
  ONE_HEX_CHAR_ESCAPE,
  ALLOW_HORIZONTAL_WHITESPACE_CLASS,
  PCRE_BACK_REFERENCES,
  CARET_NEGATED_PROPERTIES,
  OCTAL_NO_LEADING_ZERO,
  MIN_OCTAL_2_DIGITS,
  PCRE_NUMBERED_GROUP_REF,
  PCRE_CONDITIONS,
  COMMENT_MODE
}
