/*
 * Extends the XML brace matcher for PHP files. PHP element-type tokens form their own brace group,
 * which is matched strictly and case-sensitively, while all other tokens keep the XML behavior.
 * PHP whitespace counts as whitespace, PHP files are treated as allowing single HTML tags, and XML
 * structural braces count as structural in PHP files.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.tree.IElementType;
import com.intellij.xml.impl.XmlBraceMatcher;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpElementType;

import org.jetbrains.annotations.NotNull;

public class PhpFileBraceMatcher extends XmlBraceMatcher {

  // brace group that all PHP tokens are put into, matched strictly and case-sensitively
  private static final int PHP_TOKEN_GROUP = 3;

  @Override
  public int getBraceTokenGroupId(@NotNull IElementType tokenType) {
    // Every PhpElementType token shares one group, so braces are paired only with other PHP tokens
    // and never with XML tag tokens.
    if (tokenType instanceof PhpElementType) {
      return PHP_TOKEN_GROUP;
    }
    return super.getBraceTokenGroupId(tokenType);
  }

  @Override
  public boolean areTagsCaseSensitive(@NotNull FileType fileType, int braceGroupId) {
    // Only the PHP group is forced to case-sensitive; XML groups keep the base answer.
    if (braceGroupId == PHP_TOKEN_GROUP) {
      return true;
    }
    return super.areTagsCaseSensitive(fileType, braceGroupId);
  }

  @Override
  public boolean isStrictTagMatching(@NotNull FileType fileType, int braceGroupId) {
    if (braceGroupId == PHP_TOKEN_GROUP) {
      return true;
    }
    return super.isStrictTagMatching(fileType, braceGroupId);
  }

  @Override
  protected boolean isWhitespace(IElementType tokenType) {
    // PHP whitespace tokens are accepted in addition to the XML whitespace tokens the base class
    // recognizes.
    return tokenType == PhpTokenTypes.WHITE_SPACE || super.isWhitespace(tokenType);
  }

  @Override
  protected boolean isFileTypeWithSingleHtmlTags(FileType fileType) {
    return fileType == PhpFileType.INSTANCE || super.isFileTypeWithSingleHtmlTags(fileType);
  }

  /**
   * In PHP files, XML structural braces count as structural too.
   */
  @Override
  public boolean isStructuralBrace(@NotNull HighlighterIterator iterator, @NotNull CharSequence text, @NotNull FileType fileType) {
    // The XML structural check applies only in PHP files; other file types get the base result
    // alone.
    return super.isStructuralBrace(iterator, text, fileType) ||
           fileType == PhpFileType.INSTANCE && isXmlStructuralBrace(iterator.getTokenType());
  }
}
