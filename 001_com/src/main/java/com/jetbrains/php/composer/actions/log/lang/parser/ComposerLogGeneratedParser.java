/*
 * Builds the syntax tree for Composer log text. parseLight wraps the whole input under the root
 * element and hands off to file, which parses composer_log_message repeatedly until one fails.
 * Each message needs a MESSAGE_ID token, which may be followed, in this fixed order, by a settings
 * id (tag start plus TEXT), a command (tag start plus COMMAND_TEXT), a run of OUTPUT_TEXT tokens
 * and a run of SUMMARY_TEXT tokens. Every rule passes level + 1 down so recursion_guard_ can stop
 * runaway nesting. Each rule wraps its tokens in a marker that becomes its element type when it
 * succeeds.
 */
package com.jetbrains.php.composer.actions.log.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilder.Marker;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;

import static com.intellij.lang.parser.GeneratedParserUtilBase.*;
import static com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogTokenTypes.*;
import static com.jetbrains.php.composer.actions.log.lang.parser.ComposerLogElementTypes.*;

@SuppressWarnings({"ALL", "FoldExpressionIntoStreamInspection"})
public class ComposerLogGeneratedParser implements PsiParser, LightPsiParser {

  @Override
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    // parseLight fills the builder, and getTreeBuilt then returns the finished tree rooted at
    // root.
    parseLight(root, builder);
    return builder.getTreeBuilt();
  }

  @Override
  public void parseLight(IElementType root, PsiBuilder builder) {
    boolean result;
    builder = adapt_builder_(root, builder, this, null);
    // This outer section spans the whole input, so every message node ends up as a descendant of
    // root.
    Marker marker = enter_section_(builder, 0, _COLLAPSE_, null);
    result = parse_root_(root, builder);
    // Passing true with TRUE_CONDITION lets the builder take any tokens the message loop left
    // unparsed into root, so the tree still covers the whole text.
    exit_section_(builder, 0, marker, root, result, true, TRUE_CONDITION);
  }

  protected boolean parse_root_(IElementType root, PsiBuilder builder) {
    return parse_root_(root, builder, 0);
  }

  static boolean parse_root_(IElementType root, PsiBuilder builder, int level) {
    return file(builder, level + 1);
  }

  /* ********************************************************** */
  // COMMAND_TAG_START composer_log_command_text
  public static boolean composer_log_command(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_command")) return false;
    // nextTokenIs rejects a wrong first token before any marker is opened, so a failed attempt
    // consumes nothing.
    if (!nextTokenIs(builder, COMMAND_TAG_START)) return false;
    boolean result;
    Marker marker = enter_section_(builder);
    result = consumeToken(builder, COMMAND_TAG_START);
    // If the tag start is consumed but no COMMAND_TEXT follows, result becomes false and
    // exit_section_ rolls the marker back, so the tag token is left unconsumed. The caller's ?
    // wrapper still returns true, and the stray tag ends up among root's leftover tokens.
    result = result && composer_log_command_text(builder, level + 1);
    exit_section_(builder, marker, COMPOSER_LOG_COMMAND, result);
    return result;
  }

  /* ********************************************************** */
  // COMMAND_TEXT
  public static boolean composer_log_command_text(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_command_text")) return false;
    if (!nextTokenIs(builder, COMMAND_TEXT)) return false;
    boolean result;
    Marker marker = enter_section_(builder);
    result = consumeToken(builder, COMMAND_TEXT);
    exit_section_(builder, marker, COMPOSER_LOG_COMMAND_TEXT, result);
    return result;
  }

  /* ********************************************************** */
  // composer_log_message_id composer_log_settings_id? composer_log_command? composer_log_output? composer_log_summary?
  public static boolean composer_log_message(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_message")) return false;
    // Only MESSAGE_ID can start a message. For MESSAGE_ID OUTPUT_TEXT SETTINGS_ID_TAG_START, the
    // settings tag comes after the output, so it is not matched inside this message.
    if (!nextTokenIs(builder, MESSAGE_ID)) return false;
    boolean result;
    Marker marker = enter_section_(builder);
    result = composer_log_message_id(builder, level + 1);
    // Helpers _1 to _4 return true unless the recursion guard trips, so in practice the message's
    // success depends on its id token.
    result = result && composer_log_message_1(builder, level + 1);
    result = result && composer_log_message_2(builder, level + 1);
    result = result && composer_log_message_3(builder, level + 1);
    result = result && composer_log_message_4(builder, level + 1);
    exit_section_(builder, marker, COMPOSER_LOG_MESSAGE, result);
    return result;
  }

  // composer_log_settings_id?
  private static boolean composer_log_message_1(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_message_1")) return false;
    // The result is ignored because this part is optional: on failure the rule has rolled back and
    // the builder stays where it was.
    composer_log_settings_id(builder, level + 1);
    return true;
  }

  // composer_log_command?
  private static boolean composer_log_message_2(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_message_2")) return false;
    composer_log_command(builder, level + 1);
    return true;
  }

  // composer_log_output?
  private static boolean composer_log_message_3(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_message_3")) return false;
    composer_log_output(builder, level + 1);
    return true;
  }

  // composer_log_summary?
  private static boolean composer_log_message_4(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_message_4")) return false;
    composer_log_summary(builder, level + 1);
    return true;
  }

  /* ********************************************************** */
  // MESSAGE_ID
  public static boolean composer_log_message_id(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_message_id")) return false;
    if (!nextTokenIs(builder, MESSAGE_ID)) return false;
    boolean result;
    Marker marker = enter_section_(builder);
    result = consumeToken(builder, MESSAGE_ID);
    exit_section_(builder, marker, COMPOSER_LOG_MESSAGE_ID, result);
    return result;
  }

  /* ********************************************************** */
  // OUTPUT_TEXT+
  public static boolean composer_log_output(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_output")) return false;
    if (!nextTokenIs(builder, OUTPUT_TEXT)) return false;
    boolean result;
    Marker marker = enter_section_(builder);
    result = consumeToken(builder, OUTPUT_TEXT);
    // The first OUTPUT_TEXT is required and the loop takes any that follow. Three consecutive
    // OUTPUT_TEXT tokens become one COMPOSER_LOG_OUTPUT node with three leaves.
    while (result) {
      int pos = current_position_(builder);
      if (!consumeToken(builder, OUTPUT_TEXT)) break;
      // Stops the loop if the position did not advance, which guards against an endless loop on an
      // empty match.
      if (!empty_element_parsed_guard_(builder, "composer_log_output", pos)) break;
    }
    exit_section_(builder, marker, COMPOSER_LOG_OUTPUT, result);
    return result;
  }

  /* ********************************************************** */
  // SETTINGS_ID_TAG_START composer_log_text
  public static boolean composer_log_settings_id(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_settings_id")) return false;
    if (!nextTokenIs(builder, SETTINGS_ID_TAG_START)) return false;
    boolean result;
    Marker marker = enter_section_(builder);
    result = consumeToken(builder, SETTINGS_ID_TAG_START);
    result = result && composer_log_text(builder, level + 1);
    exit_section_(builder, marker, COMPOSER_LOG_SETTINGS_ID, result);
    return result;
  }

  /* ********************************************************** */
  // SUMMARY_TEXT+
  public static boolean composer_log_summary(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_summary")) return false;
    if (!nextTokenIs(builder, SUMMARY_TEXT)) return false;
    boolean result;
    Marker marker = enter_section_(builder);
    result = consumeToken(builder, SUMMARY_TEXT);
    // Same one-or-more pattern as the output rule: consecutive SUMMARY_TEXT tokens gather under a
    // single COMPOSER_LOG_SUMMARY node.
    while (result) {
      int pos = current_position_(builder);
      if (!consumeToken(builder, SUMMARY_TEXT)) break;
      if (!empty_element_parsed_guard_(builder, "composer_log_summary", pos)) break;
    }
    exit_section_(builder, marker, COMPOSER_LOG_SUMMARY, result);
    return result;
  }

  /* ********************************************************** */
  // TEXT
  public static boolean composer_log_text(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "composer_log_text")) return false;
    if (!nextTokenIs(builder, TEXT)) return false;
    boolean result;
    Marker marker = enter_section_(builder);
    result = consumeToken(builder, TEXT);
    exit_section_(builder, marker, COMPOSER_LOG_TEXT, result);
    return result;
  }

  /* ********************************************************** */
  // composer_log_message*
  static boolean file(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "file")) return false;
    // Zero messages are allowed, so empty input or input without a leading MESSAGE_ID still
    // succeeds, with everything left to root.
    while (true) {
      int pos = current_position_(builder);
      if (!file_0(builder, level + 1)) break;
      if (!empty_element_parsed_guard_(builder, "file", pos)) break;
    }
    // Returns true even when no message matched. Stopping at the first token that cannot start a
    // message is the normal exit.
    return true;
  }

  // composer_log_message
  private static boolean file_0(PsiBuilder builder, int level) {
    if (!recursion_guard_(builder, level, "file_0")) return false;
    // The section has no element type. It only lets a failed message attempt be rolled back, and
    // it adds no extra node on success.
    Marker marker = enter_section_(builder);
    boolean result = composer_log_message(builder, level + 1);
    exit_section_(builder, marker, null, result);
    return result;
  }

}
