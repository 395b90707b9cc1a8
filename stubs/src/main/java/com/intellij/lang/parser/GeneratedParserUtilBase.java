// Stand-in for the platform's GeneratedParserUtilBase: the helpers a generated parser calls, each a section (a marker
// that is done, dropped or rolled back), a token test or a guard against endless recursion and empty loops.
package com.intellij.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class GeneratedParserUtilBase {
  public static final int _COLLAPSE_ = 0x200;
  private static final int MAX_RECURSION_LEVEL = 1000;

  public interface Parser {
    boolean parse(PsiBuilder builder, int level);
  }

  public static final Parser TRUE_CONDITION = (builder, level) -> true;

  /**
   * Returns the builder unwrapped; the platform wraps it to keep error state.
   */
  public static PsiBuilder adapt_builder_(IElementType root, PsiBuilder builder, PsiParser parser, TokenSet[] extendsSets) {
    return builder;
  }

  public static boolean recursion_guard_(PsiBuilder builder, int level, String funcName) {
    if (level <= MAX_RECURSION_LEVEL) return true;
    builder.mark().error("Maximum recursion level (" + MAX_RECURSION_LEVEL + ") reached in '" + funcName + "'");
    return false;
  }

  public static boolean nextTokenIs(PsiBuilder builder, IElementType token) {
    return builder.getTokenType() == token;
  }

  public static boolean consumeToken(PsiBuilder builder, IElementType token) {
    if (!nextTokenIs(builder, token)) return false;
    builder.advanceLexer();
    return true;
  }

  public static int current_position_(PsiBuilder builder) {
    return builder.rawTokenIndex();
  }

  public static boolean empty_element_parsed_guard_(PsiBuilder builder, String funcName, int pos) {
    if (pos != current_position_(builder)) return true;
    builder.error("Empty element parsed in '" + funcName + "' at offset " + builder.getCurrentOffset());
    return false;
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder) {
    return builder.mark();
  }

  /**
   * Modifiers and frame name are ignored here, unlike the platform, which tracks frames.
   */
  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers, String frameName) {
    return builder.mark();
  }

  public static void exit_section_(PsiBuilder builder, PsiBuilder.Marker marker, IElementType type, boolean result) {
    if (!result) marker.rollbackTo();
    else if (type != null) marker.done(type);
    else marker.drop();
  }

  /** Closes a section; where the section stands (or is pinned) and eatMore holds, the tokens left are marked unexpected. */
  public static void exit_section_(PsiBuilder builder, int level, PsiBuilder.Marker marker, IElementType type, boolean result,
                                   boolean pinned, Parser eatMore) {
    if ((result || pinned) && !builder.eof() && eatMore.parse(builder, level)) {
      String text = builder.getTokenText();
      PsiBuilder.Marker unexpected = builder.mark();
      while (!builder.eof()) builder.advanceLexer();
      unexpected.error("'" + text + "' unexpected");
    }
    exit_section_(builder, marker, type, result || pinned);
  }
}
