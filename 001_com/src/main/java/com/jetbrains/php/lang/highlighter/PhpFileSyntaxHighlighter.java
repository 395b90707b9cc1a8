/*
 * Maps PHP and PHPDoc token types to editor attribute keys. A static initializer fills the
 * inherited ATTRIBUTES map and the private DOC_ATTRIBUTES map once, when the class loads.
 * getTokenHighlights then packs the keys from both maps for a token, so PHPDoc tokens are drawn as
 * doc comment with a tag or markup key layered on top. A new highlighting lexer is built on every
 * call from the stored project and base lexer.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpFileSyntaxHighlighter extends BasicPhpFileSyntaxHighlighter {
  /**
   * Holds the second, more specific key for doc tag names, mail, URL and HTML tag tokens inside
   * doc comments; it is written only during class initialization.
   */
  private static final Map<IElementType, TextAttributesKey> DOC_ATTRIBUTES = new HashMap<>();

  static {
    registerPHPDoc();
  }

  public PhpFileSyntaxHighlighter() {
    this(null);
  }

  public PhpFileSyntaxHighlighter(Lexer lexer) {
    super(lexer);
  }

  public PhpFileSyntaxHighlighter(Lexer lexer, Project project) {
    this(lexer);
    // The project is assigned after the delegating constructor returns; the one- and no-argument
    // constructors leave it unset.
    myProject = project;
  }

  @Override
  public @NotNull Lexer getHighlightingLexer() {
    return new PhpHighlightingLexer(myProject, myBaseLexer);
  }

  @Override
  public TextAttributesKey @NotNull [] getTokenHighlights(final IElementType tokenType) {
    return pack(ATTRIBUTES.get(tokenType), DOC_ATTRIBUTES.get(tokenType));
  }

  private static void registerHtmlMarkup(IElementType[] tagTypes, IElementType[] textTypes) {
    for (IElementType idx : tagTypes) {
      ATTRIBUTES.put(idx, PhpHighlightingData.DOC_COMMENT);
      DOC_ATTRIBUTES.put(idx, PhpHighlightingData.DOC_MARKUP);
    }
    for (IElementType idx : textTypes) {
      ATTRIBUTES.put(idx, PhpHighlightingData.DOC_COMMENT);
    }
  }

  private static void registerPHPDoc() {
    ATTRIBUTES.put(PhpDocTokenTypes.DOC_TAG_NAME_FOR_EDITOR, PhpHighlightingData.DOC_COMMENT);
    DOC_ATTRIBUTES.put(PhpDocTokenTypes.DOC_TAG_NAME_FOR_EDITOR, PhpHighlightingData.DOC_TAG);
    DOC_ATTRIBUTES.put(PhpDocTokenTypes.DOC_MAIL, PhpHighlightingData.DOC_TAG);
    DOC_ATTRIBUTES.put(PhpDocTokenTypes.DOC_URL, PhpHighlightingData.DOC_TAG);

    //register all doc-tags tokens
    for (IElementType type : IElementType.enumerate((IElementType type) -> type instanceof PhpDocElementType)) {
      ATTRIBUTES.put(type, PhpHighlightingData.DOC_COMMENT);
    }

    //register doc-comment
    IElementType[] docCommentTags =
      {XmlTokenType.XML_START_TAG_START, XmlTokenType.XML_END_TAG_START, XmlTokenType.XML_TAG_END, XmlTokenType.XML_EMPTY_ELEMENT_END,
        XmlTokenType.TAG_WHITE_SPACE, XmlTokenType.XML_TAG_NAME, XmlTokenType.XML_NAME,
        XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER,
        XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER, XmlTokenType.XML_EQ};
    IElementType[] docCommentSpace =
      {XmlTokenType.XML_DATA_CHARACTERS, XmlTokenType.XML_REAL_WHITE_SPACE, XmlTokenType.TAG_WHITE_SPACE};

    // TAG_WHITE_SPACE is in both arrays, so it ends up with DOC_COMMENT in ATTRIBUTES and
    // DOC_MARKUP in DOC_ATTRIBUTES.
    registerHtmlMarkup(docCommentTags, docCommentSpace);
  }
}
