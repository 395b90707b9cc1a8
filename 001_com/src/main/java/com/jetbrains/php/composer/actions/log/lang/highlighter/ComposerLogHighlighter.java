/*
 * Registers the console content types used to color Composer log text. Each constant is created
 * once, when the class initializes, by pairing a text attributes key prefixed with COMPOSER_LOG_
 * and a console key prefixed with CONSOLE_LOG_. The two summary types are based on the platform's
 * system output and error output keys, so they inherit those colors.
 */
package com.jetbrains.php.composer.actions.log.lang.highlighter;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NonNls;

public final class ComposerLogHighlighter {
  public static final ConsoleViewContentType DEFAULT_CONTENT_TYPE =
    create("DEFAULT_CONTENT");

  public static final ConsoleViewContentType SUCCESSFUL_COMMAND_CONTENT_TYPE =
    create("SUCCESSFUL_COMMAND_TEXT");

  public static final ConsoleViewContentType FAILED_COMMAND_CONTENT_TYPE =
    create("FAILED_COMMAND_TEXT");

  public static final ConsoleViewContentType SUCCESSFUL_SUMMARY_TEXT_CONTENT_TYPE =
    create("SUMMARY_TEXT", ConsoleViewContentType.SYSTEM_OUTPUT_KEY);

  public static final ConsoleViewContentType FAILED_SUMMARY_TEXT_CONTENT_TYPE =
    create("FAILED_SUMMARY_TEXT", ConsoleViewContentType.ERROR_OUTPUT_KEY);

  /**
   * For "DEFAULT_CONTENT" this yields the attributes key COMPOSER_LOG_DEFAULT_CONTENT and the
   * console key CONSOLE_LOG_DEFAULT_CONTENT_KEY.
   */
  private static ConsoleViewContentType create(@NonNls String s) {
    var key = TextAttributesKey.createTextAttributesKey("COMPOSER_LOG_" + s);
    var consoleKey = new Key<>("CONSOLE_LOG_" + s + "_KEY");
    return ConsoleViewContentType.registerNewConsoleViewType(consoleKey, key);
  }

  /**
   * The attributes key falls back to basedOn's attributes wherever the color scheme defines none
   * for it.
   */
  private static ConsoleViewContentType create(@NonNls String s, TextAttributesKey basedOn) {
    var key = TextAttributesKey.createTextAttributesKey("COMPOSER_LOG_" + s, basedOn);
    var consoleKey = new Key<>("CONSOLE_LOG_" + s + "_KEY");
    return ConsoleViewContentType.registerNewConsoleViewType(consoleKey, key);
  }
}
