package com.jetbrains.php.composer.actions.log;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressIndicator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Composer log console as message builders see it: one builder attached at a time, printing the parts of a message,
 * each line of a part starting with that part's prefix (so the log's lexer can tell the parts apart).
 */
public interface ComposerLogConsoleViewInterface {
  /**
   * The lexer compares only the first character of a prefix. Each prefix must therefore stay one
   * character, differ from the others, and fall outside the characters the lexer reads as message
   * id symbols.
   */
  enum MessagePart {
    ID("\u200B"),
    COMMAND("\u200C"),
    OUTPUT("\u200D"),
    SUCCESS_SUMMARY("\u2060"),
    FAILURE_SUMMARY("\u2061");

    private final String myPrefix;

    MessagePart(String prefix) {
      myPrefix = prefix;
    }

    public String getPrefix() {
      return myPrefix;
    }
  }

  /**
   * Only one builder is attached at a time. detach ends the current one.
   */
  @NotNull
  ComposerLogMessageBuilder attachMessageBuilder(@Nullable ProgressIndicator indicator,
                                                 @Nullable ComposerLogMessageBuilder.Settings settings,
                                                 @Nullable ModalityState modalityState);

  void detach();

  void print(MessagePart messagePart, String text, ConsoleViewContentType type, @Nullable ModalityState modalityState);

  /**
   * The path is printed as a link under the given part's prefix.
   */
  void printHyperlink(MessagePart messagePart, String path, HyperlinkInfo info, @Nullable ModalityState modalityState);

  void scrollToEnd();

  boolean isShown();
}
