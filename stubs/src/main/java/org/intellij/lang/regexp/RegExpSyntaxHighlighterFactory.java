// Stand-in for the platform's RegExpSyntaxHighlighterFactory: colours a regular expression of a language (the base
// language or a dialect) by the tokens its parser definition's lexer finds: characters, escapes, character classes,
// brackets and parentheses, quantifiers and operators, anchors, back references, comments.
package org.intellij.lang.regexp;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;

import java.util.HashMap;
import java.util.Map;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

public class RegExpSyntaxHighlighterFactory extends SyntaxHighlighterFactory {
  private static final TextAttributesKey CHARACTER = createTextAttributesKey("REGEXP.CHARACTER", DefaultLanguageHighlighterColors.STRING);
  private static final TextAttributesKey ESC_CHARACTER = createTextAttributesKey("REGEXP.ESC_CHARACTER", DefaultLanguageHighlighterColors.KEYWORD);
  private static final TextAttributesKey CHAR_CLASS = createTextAttributesKey("REGEXP.CHAR_CLASS", DefaultLanguageHighlighterColors.KEYWORD);
  private static final TextAttributesKey BRACKETS = createTextAttributesKey("REGEXP.BRACKETS", DefaultLanguageHighlighterColors.BRACES);
  private static final TextAttributesKey PARENTHESES = createTextAttributesKey("REGEXP.PARENTHS", DefaultLanguageHighlighterColors.PARENTHESES);
  private static final TextAttributesKey QUANTIFIER = createTextAttributesKey("REGEXP.QUANTIFIER", DefaultLanguageHighlighterColors.NUMBER);
  private static final TextAttributesKey OPERATOR = createTextAttributesKey("REGEXP.META", DefaultLanguageHighlighterColors.OPERATION_SIGN);
  private static final TextAttributesKey BACKREF = createTextAttributesKey("REGEXP.BACKREF", DefaultLanguageHighlighterColors.LABEL);
  private static final TextAttributesKey COMMENT = createTextAttributesKey("REGEXP.COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT);

  private static final Map<IElementType, TextAttributesKey> KEYS = new HashMap<>();

  static {
    SyntaxHighlighterBase.fillMap(KEYS, CHARACTER, RegExpTT.CHARACTER, RegExpTT.MINUS);
    SyntaxHighlighterBase.fillMap(KEYS, ESC_CHARACTER, RegExpTT.ESC_CHARACTER, RegExpTT.ESC_CTRL_CHARACTER, RegExpTT.CTRL,
                                  RegExpTT.CTRL_CHARACTER, RegExpTT.NAMED_CHARACTER, RegExpTT.REDUNDANT_ESCAPE);
    SyntaxHighlighterBase.fillMap(KEYS, CHAR_CLASS, RegExpTT.CHAR_CLASS, RegExpTT.DOT);
    SyntaxHighlighterBase.fillMap(KEYS, BRACKETS, RegExpTT.CLASS_BEGIN, RegExpTT.CLASS_END);
    SyntaxHighlighterBase.fillMap(KEYS, PARENTHESES, RegExpTT.GROUP_BEGIN, RegExpTT.NON_CAPT_GROUP, RegExpTT.NAMED_GROUP, RegExpTT.GROUP_END);
    SyntaxHighlighterBase.fillMap(KEYS, QUANTIFIER, RegExpTT.STAR, RegExpTT.PLUS, RegExpTT.QUEST, RegExpTT.LBRACE, RegExpTT.RBRACE,
                                  RegExpTT.NUMBER, RegExpTT.COMMA);
    SyntaxHighlighterBase.fillMap(KEYS, OPERATOR, RegExpTT.UNION, RegExpTT.CARET, RegExpTT.DOLLAR, RegExpTT.BOUNDARY);
    SyntaxHighlighterBase.fillMap(KEYS, BACKREF, RegExpTT.BACKREF);
    SyntaxHighlighterBase.fillMap(KEYS, COMMENT, RegExpTT.COMMENT);
  }

  private final Language myLanguage;

  public RegExpSyntaxHighlighterFactory(Language language) {
    myLanguage = language;
  }

  @Override
  public SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile) {
    return new SyntaxHighlighterBase() {
      @Override
      public Lexer getHighlightingLexer() {
        return LanguageParserDefinitions.INSTANCE.forLanguage(myLanguage).createLexer(project);
      }

      @Override
      public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
        return pack(KEYS.get(tokenType));
      }
    };
  }
}
