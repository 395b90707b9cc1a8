// Stand-in for the platform's RegExpParser: builds a regular expression's tree: a pattern of branches (split by '|'),
// each a sequence of atoms (characters, classes, groups holding a pattern, anchors, back references), an atom followed
// by a quantifier making a closure; an unclosed group or class, a quantifier with nothing to repeat and an unmatched
// ')' are errors.
package org.intellij.lang.regexp;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.EnumSet;

import static org.intellij.lang.regexp.RegExpElementTypes.*;

public class RegExpParser implements PsiParser {
  private static final TokenSet CHARACTERS = TokenSet.create(RegExpTT.CHARACTER, RegExpTT.ESC_CHARACTER, RegExpTT.ESC_CTRL_CHARACTER,
                                                             RegExpTT.CTRL, RegExpTT.CTRL_CHARACTER, RegExpTT.NAMED_CHARACTER,
                                                             RegExpTT.REDUNDANT_ESCAPE, RegExpTT.NUMBER, RegExpTT.COMMA,
                                                             RegExpTT.RBRACE, RegExpTT.MINUS);
  private static final TokenSet GROUP_STARTS = TokenSet.create(RegExpTT.GROUP_BEGIN, RegExpTT.NON_CAPT_GROUP, RegExpTT.NAMED_GROUP);
  private static final TokenSet QUANTIFIERS = TokenSet.create(RegExpTT.STAR, RegExpTT.PLUS, RegExpTT.QUEST, RegExpTT.LBRACE);

  /**
   * Capabilities are ignored here; the platform's parser uses them, for example to take dangling
   * metacharacters as characters under DANGLING_METACHARACTERS.
   */
  public RegExpParser(EnumSet<RegExpCapability> capabilities) {
  }

  @Override
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    PsiBuilder.Marker file = builder.mark();
    parsePattern(builder);
    while (!builder.eof()) {
      builder.error("Unmatched closing ')'");
      builder.advanceLexer();
      parsePattern(builder);
    }
    file.done(root);
    return builder.getTreeBuilt();
  }

  private static void parsePattern(PsiBuilder builder) {
    PsiBuilder.Marker pattern = builder.mark();
    parseBranch(builder);
    while (builder.getTokenType() == RegExpTT.UNION) {
      builder.advanceLexer();
      parseBranch(builder);
    }
    pattern.done(PATTERN);
  }

  private static void parseBranch(PsiBuilder builder) {
    PsiBuilder.Marker branch = builder.mark();
    while (!builder.eof() && builder.getTokenType() != RegExpTT.UNION && builder.getTokenType() != RegExpTT.GROUP_END) {
      PsiBuilder.Marker closure = builder.mark();
      if (!parseAtom(builder)) {
        closure.drop();
        continue;
      }
      if (QUANTIFIERS.contains(builder.getTokenType())) {
        parseQuantifier(builder);
        closure.done(CLOSURE);
      }
      else {
        closure.drop();
      }
    }
    branch.done(BRANCH);
  }

  /** Parses one atom; false (with an error) where the token can start none. */
  private static boolean parseAtom(PsiBuilder builder) {
    IElementType type = builder.getTokenType();
    PsiBuilder.Marker atom = builder.mark();
    if (GROUP_STARTS.contains(type)) {
      builder.advanceLexer();
      parsePattern(builder);
      if (builder.getTokenType() == RegExpTT.GROUP_END) builder.advanceLexer();
      else builder.error("Unclosed group");
      atom.done(GROUP);
    }
    else if (type == RegExpTT.CLASS_BEGIN) {
      builder.advanceLexer();
      while (!builder.eof() && builder.getTokenType() != RegExpTT.CLASS_END) parseClassElement(builder);
      if (builder.getTokenType() == RegExpTT.CLASS_END) builder.advanceLexer();
      else builder.error("Unclosed character class");
      atom.done(CLASS);
    }
    else if (QUANTIFIERS.contains(type)) {
      builder.advanceLexer();
      atom.error("Dangling metacharacter");
      return false;
    }
    else {
      builder.advanceLexer();
      atom.done(type == RegExpTT.DOT || type == RegExpTT.CHAR_CLASS ? SIMPLE_CLASS
                : type == RegExpTT.CARET || type == RegExpTT.DOLLAR || type == RegExpTT.BOUNDARY ? BOUNDARY
                : type == RegExpTT.BACKREF ? BACKREF : CHAR);
    }
    return true;
  }

  /**
   * Nested classes and '&&' intersections come out as plain characters here; the platform's parser
   * builds nested CLASS and INTERSECTION nodes for them.
   */
  private static void parseClassElement(PsiBuilder builder) {
    PsiBuilder.Marker range = builder.mark();
    IElementType type = builder.getTokenType();
    PsiBuilder.Marker first = builder.mark();
    builder.advanceLexer();
    first.done(type == RegExpTT.CHAR_CLASS ? SIMPLE_CLASS : CHAR);
    if (builder.getTokenType() == RegExpTT.MINUS && CHARACTERS.contains(type)) {
      builder.advanceLexer();
      PsiBuilder.Marker last = builder.mark();
      builder.advanceLexer();
      last.done(CHAR);
      range.done(CHAR_RANGE);
    }
    else {
      range.drop();
    }
  }

  private static void parseQuantifier(PsiBuilder builder) {
    PsiBuilder.Marker quantifier = builder.mark();
    if (builder.getTokenType() == RegExpTT.LBRACE) {
      while (!builder.eof() && builder.getTokenType() != RegExpTT.RBRACE) builder.advanceLexer();
    }
    builder.advanceLexer();
    // a lazy (?) or possessive (+) quantifier
    if (builder.getTokenType() == RegExpTT.QUEST || builder.getTokenType() == RegExpTT.PLUS) builder.advanceLexer();
    quantifier.done(QUANTIFIER);
  }
}
