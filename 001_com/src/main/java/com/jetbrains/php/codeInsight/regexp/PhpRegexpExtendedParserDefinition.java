/*
 * Parses the extended PHP regex language using the base PHP regex capability set plus comment
 * mode. Each instance builds that set once in its constructor, and the lexer and parser it creates
 * both use it. Created files carry their own node type and the extended language, which keeps them
 * apart from base-language files.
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

public final class PhpRegexpExtendedParserDefinition extends RegExpParserDefinition {
  public static final IFileElementType PHP_REGEXP_EXTENDED_FILE_TYPE =
    new IFileElementType("PHP_REGEXP_EXTENDED_FILE", PhpRegexpExtendedLanguage.INSTANCE);

  /**
   * A copy, so adding comment mode below leaves the base definition's static set unchanged; it
   * takes whatever the base set holds when this instance is created.
   */
  private final EnumSet<RegExpCapability> CAPABILITIES = EnumSet.copyOf(PhpRegexpParserDefinition.CAPABILITIES);

  public PhpRegexpExtendedParserDefinition() {
    CAPABILITIES.add(RegExpCapability.COMMENT_MODE);
  }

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
    return PHP_REGEXP_EXTENDED_FILE_TYPE;
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new RegExpFile(viewProvider, PhpRegexpExtendedLanguage.INSTANCE);
  }
}
