/*
 * Defines how the base PHP regex language is lexed and parsed. A single capability set turns on
 * PCRE-style features such as POSIX bracket expressions, PCRE back references and conditions. The
 * same set goes to every lexer and parser created, so tokens and grammar agree, and created files
 * get the PHP_REGEXP_FILE node type and the base language.
 */
package com.jetbrains.php.codeInsight.regexp;

import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;

import java.util.EnumSet;

import org.intellij.lang.regexp.RegExpCapability;
import org.intellij.lang.regexp.RegExpFile;
import org.intellij.lang.regexp.RegExpLexer;
import org.intellij.lang.regexp.RegExpParser;
import org.intellij.lang.regexp.RegExpParserDefinition;
import org.jetbrains.annotations.NotNull;

public final class PhpRegexpParserDefinition extends RegExpParserDefinition {
  public static final IFileElementType PHP_REGEXP_FILE_TYPE =
    new IFileElementType("PHP_REGEXP_FILE", PhpRegexpLanguage.INSTANCE);
  /**
   * Shared and mutable: the extended definition copies this set whenever one of its instances is
   * constructed, so entries added or removed here also change what the extended language accepts
   * from then on.
   */
  public static final EnumSet<RegExpCapability> CAPABILITIES = EnumSet.of(
    RegExpCapability.DANGLING_METACHARACTERS,
    RegExpCapability.OMIT_NUMBERS_IN_QUANTIFIERS,
    RegExpCapability.POSIX_BRACKET_EXPRESSIONS,
    RegExpCapability.UNICODE_CATEGORY_SHORTHAND,
    RegExpCapability.EXTENDED_UNICODE_CHARACTER,
    RegExpCapability.ONE_HEX_CHAR_ESCAPE,
    RegExpCapability.ALLOW_HORIZONTAL_WHITESPACE_CLASS,
    RegExpCapability.PCRE_BACK_REFERENCES,
    RegExpCapability.CARET_NEGATED_PROPERTIES,
    RegExpCapability.OCTAL_NO_LEADING_ZERO,
    RegExpCapability.MIN_OCTAL_2_DIGITS,
    RegExpCapability.PCRE_NUMBERED_GROUP_REF,
    RegExpCapability.PCRE_CONDITIONS
  );

  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new RegExpLexer(CAPABILITIES);
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new RegExpParser(CAPABILITIES);
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return PHP_REGEXP_FILE_TYPE;
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new RegExpFile(viewProvider, PhpRegexpLanguage.INSTANCE);
  }
}
