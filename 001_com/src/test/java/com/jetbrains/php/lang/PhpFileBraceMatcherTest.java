/*
 * Finds the brace matcher registered for the "PHP" file type, feeds it the tokens of an HTML lexer
 * through an editor highlighter, and records every token it calls an opening or closing brace,
 * with its start offset. It then casts the matcher to the PHP class to compare brace groups and to
 * check the tag-matching flags of PHP's own group.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.highlighting.BraceMatcher;
import com.intellij.lexer.HtmlLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.FileTypeExtensionPoint;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The brace matcher registered for PHP files, over the HTML tokens of a PHP file's markup (the host's PHP highlighter
 * gives no HTML tokens: it has no HTML highlighter): tags pair up, single tags open nothing, PHP's tokens keep to a group
 * of their own, matched strictly.
 */
class PhpFileBraceMatcherTest {
  @Test
  void htmlTagsPairButSingleTagsOpenNothingAndPhpTokensStayApart() throws Exception {
    PluginTestUtil.startApplication();
    // orElseThrow fails the test when no extension point names the "PHP" file type, and the first
    // match is the one used.
    BraceMatcher matcher = BraceMatcher.EP_NAME.getExtensionList().stream().filter(point -> "PHP".equals(point.filetype))
      .map(FileTypeExtensionPoint::getInstance).findFirst().orElseThrow();
    // The tokens start at these offsets: "<div>" at 0, "<br>" at 5, "<p>" at 9, "</p>" at 13,
    // "<img/>" at 17 with its "/>" at 21, and "</div>" at 23.
    String text = "<div><br><p>x</p><img/></div>";
    // Only token boundaries matter here, so no token type gets a highlight key.
    LexerEditorHighlighter highlighter = new LexerEditorHighlighter(new SyntaxHighlighterBase() {
      @Override
      public Lexer getHighlightingLexer() {
        return new HtmlLexer(true);
      }

      @Override
      public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
        return EMPTY;
      }
    }, EditorColorsManager.getInstance().getGlobalScheme());
    highlighter.setText(text);
    List<String> braces = new ArrayList<>();
    // Both checks run on each token, so a token counted as both open and close would be listed
    // twice.
    for (HighlighterIterator it = highlighter.createIterator(0); !it.atEnd(); it.advance()) {
      String token = text.substring(it.getStart(), it.getEnd());
      if (matcher.isLBraceToken(it, text, PhpFileType.INSTANCE)) braces.add("open " + token + " at " + it.getStart());
      if (matcher.isRBraceToken(it, text, PhpFileType.INSTANCE)) braces.add("close " + token + " at " + it.getStart());
    }
    // "<br>" at 5 and "<img" at 17 open nothing, yet the "/>" that ends the img tag still counts
    // as a close.
    assertEquals(List.of("open < at 0", "open < at 9", "close </ at 13", "close /> at 21", "close </ at 23"), braces);
    PhpFileBraceMatcher php = (PhpFileBraceMatcher)matcher;
    int phpGroup = php.getBraceTokenGroupId(PhpTokenTypes.chLBRACE);
    // The left brace of PHP and the start of an HTML tag must fall into different groups.
    assertNotEquals(php.getBraceTokenGroupId(XmlTokenType.XML_START_TAG_START), phpGroup);
    assertTrue(php.areTagsCaseSensitive(PhpFileType.INSTANCE, phpGroup) && php.isStrictTagMatching(PhpFileType.INSTANCE, phpGroup));
  }
}
