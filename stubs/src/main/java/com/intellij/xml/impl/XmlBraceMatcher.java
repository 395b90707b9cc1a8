// Stand-in for the platform's XmlBraceMatcher: the brace matcher of XML and HTML text: a start tag's "<" opens a pair
// that its end tag's "</" (or its own "/>") closes; in file types with HTML's single tags (br, img, ...) such a tag opens
// none, and tag names match whatever their case. Tokens of other languages pair as their language's registered paired
// brace matcher says.
package com.intellij.xml.impl;

import com.intellij.codeInsight.highlighting.BraceMatcher;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.BracePair;
import com.intellij.lang.LanguageBraceMatching;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;

import java.util.Set;

public class XmlBraceMatcher implements BraceMatcher {
  private static final int XML_TAG_TOKEN_GROUP = 1;
  private static final int PAIRED_TOKEN_GROUP = 2;
  private static final Set<String> SINGLE_HTML_TAGS =
    Set.of("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");

  @Override
  public int getBraceTokenGroupId(IElementType tokenType) {
    return isXmlStructuralBrace(tokenType) ? XML_TAG_TOKEN_GROUP : pairOf(tokenType) != null ? PAIRED_TOKEN_GROUP : -1;
  }

  @Override
  public boolean isLBraceToken(HighlighterIterator iterator, CharSequence fileText, FileType fileType) {
    IElementType type = iterator.getTokenType();
    if (type == XmlTokenType.XML_START_TAG_START) {
      return !isFileTypeWithSingleHtmlTags(fileType) || !SINGLE_HTML_TAGS.contains(tagName(iterator, fileText).toLowerCase());
    }
    BracePair pair = pairOf(type);
    return pair != null && pair.getLeftBraceType() == type;
  }

  @Override
  public boolean isRBraceToken(HighlighterIterator iterator, CharSequence fileText, FileType fileType) {
    IElementType type = iterator.getTokenType();
    if (type == XmlTokenType.XML_END_TAG_START || type == XmlTokenType.XML_EMPTY_ELEMENT_END) return true;
    BracePair pair = pairOf(type);
    return pair != null && pair.getRightBraceType() == type;
  }

  @Override
  public boolean isPairBraces(IElementType tokenType1, IElementType tokenType2) {
    if (tokenType1 == XmlTokenType.XML_START_TAG_START || tokenType2 == XmlTokenType.XML_START_TAG_START) {
      IElementType other = tokenType1 == XmlTokenType.XML_START_TAG_START ? tokenType2 : tokenType1;
      return other == XmlTokenType.XML_END_TAG_START || other == XmlTokenType.XML_EMPTY_ELEMENT_END;
    }
    BracePair pair = pairOf(tokenType1);
    return pair != null && (pair.getLeftBraceType() == tokenType1 ? pair.getRightBraceType() : pair.getLeftBraceType()) == tokenType2;
  }

  @Override
  public boolean isStructuralBrace(HighlighterIterator iterator, CharSequence text, FileType fileType) {
    BracePair pair = pairOf(iterator.getTokenType());
    return pair != null && pair.isStructural();
  }

  /** Whether the token is one of the tag delimiters that pair up. */
  protected boolean isXmlStructuralBrace(IElementType type) {
    return type == XmlTokenType.XML_START_TAG_START || type == XmlTokenType.XML_END_TAG_START || type == XmlTokenType.XML_EMPTY_ELEMENT_END;
  }

  @Override
  public IElementType getOppositeBraceTokenType(IElementType type) {
    if (type == XmlTokenType.XML_START_TAG_START) return XmlTokenType.XML_END_TAG_START;
    if (type == XmlTokenType.XML_END_TAG_START || type == XmlTokenType.XML_EMPTY_ELEMENT_END) return XmlTokenType.XML_START_TAG_START;
    BracePair pair = pairOf(type);
    return pair == null ? null : pair.getLeftBraceType() == type ? pair.getRightBraceType() : pair.getLeftBraceType();
  }

  @Override
  public boolean isPairedBracesAllowedBeforeType(IElementType lbraceType, IElementType contextType) {
    return true;
  }

  @Override
  public int getCodeConstructStart(PsiFile file, int openingBraceOffset) {
    return openingBraceOffset;
  }

  /** Whether the names of the group's tags match only in the same case (not so in HTML). */
  public boolean areTagsCaseSensitive(FileType fileType, int braceGroupId) {
    return braceGroupId == XML_TAG_TOKEN_GROUP && !isFileTypeWithSingleHtmlTags(fileType);
  }

  /** Whether every tag of the group must be closed (HTML leaves some open). */
  public boolean isStrictTagMatching(FileType fileType, int braceGroupId) {
    return braceGroupId == XML_TAG_TOKEN_GROUP && !isFileTypeWithSingleHtmlTags(fileType);
  }

  protected boolean isWhitespace(IElementType tokenType) {
    return tokenType == TokenType.WHITE_SPACE || tokenType == XmlTokenType.XML_REAL_WHITE_SPACE || tokenType == XmlTokenType.TAG_WHITE_SPACE;
  }

  protected boolean isFileTypeWithSingleHtmlTags(FileType fileType) {
    return fileType instanceof HtmlFileType;
  }

  /** The name of the tag whose "<" the iterator is at (the iterator is left where it was). */
  private String tagName(HighlighterIterator iterator, CharSequence text) {
    int steps = 0;
    String name = "";
    do {
      iterator.advance();
      steps++;
    }
    while (!iterator.atEnd() && isWhitespace(iterator.getTokenType()));
    if (!iterator.atEnd() && (iterator.getTokenType() == XmlTokenType.XML_TAG_NAME || iterator.getTokenType() == XmlTokenType.XML_NAME)) {
      name = text.subSequence(iterator.getStart(), iterator.getEnd()).toString();
    }
    while (steps-- > 0) iterator.retreat();
    return name;
  }

  private static BracePair pairOf(IElementType type) {
    PairedBraceMatcher matcher = type == null ? null : LanguageBraceMatching.INSTANCE.forLanguage(type.getLanguage());
    if (matcher == null) return null;
    for (BracePair pair : matcher.getPairs()) {
      if (pair.getLeftBraceType() == type || pair.getRightBraceType() == type) return pair;
    }
    return null;
  }
}
