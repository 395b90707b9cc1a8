/*
 * Prints log text line by line and puts the current message part's prefix at the start of each new
 * line. It tracks the last part printed and whether the output ended with a newline. When a
 * different part arrives mid-line, it first ends the open line, so parts never share a line.
 * Subclasses do the actual output in doPrint.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.util.text.StringUtil;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public abstract class ComposerLogPrefixPrinter {
  private ComposerLogConsoleViewInterface.MessagePart myLastMessagePart;
  /**
   * Starts true, so the very first text printed gets a prefix.
   */
  private boolean myFinishedWithNewLine = true;
  private final static String ERROR_ANSI_ESCAPE_CODE = "\u001b[0;48;5;1;38;5;7m";

  public void print(String text,
                    ComposerLogConsoleViewInterface.MessagePart messagePart,
                    @Nullable ConsoleViewContentType type,
                    @Nullable HyperlinkInfo info) {
    // For example, OUTPUT prints "abc" with no newline and then a summary part arrives: a newline
    // is inserted first, so the summary begins on its own prefixed line.
    if (!myFinishedWithNewLine && myLastMessagePart != messagePart) {
      doPrint("\n", ConsoleViewContentType.NORMAL_OUTPUT, null); //don't merge output parts
      myFinishedWithNewLine = true;
    }

    myLastMessagePart = messagePart;

    //Error output with the special ANSI content type gets a trailing marker character appended before splitting into lines.
    boolean isErrorForAiAssistant = type != null && type.toString().equals(ERROR_ANSI_ESCAPE_CODE);

    // Separators are kept and empty pieces dropped, so "a\nb" becomes "a\n" and "b". The first
    // gets a prefix and sets the flag to true, the second gets a prefix and leaves it false.
    final List<String> lines = StringUtil.split(isErrorForAiAssistant ? text + "\u2007" : text, "\n", false, true);
    for (String line : lines) {
      if (myFinishedWithNewLine) {
        doPrint(messagePart.getPrefix(), type, info);
      }
      doPrint(line, type, info);
      // A line without a trailing newline leaves the line open, so the next text on it is printed
      // without a prefix.
      myFinishedWithNewLine = line.endsWith("\n");
    }
  }

  /**
   * Receives prefixes, line text and inserted newlines in print order. The link info applies to
   * both the prefix and the text.
   */
  protected abstract void doPrint(String text, @Nullable ConsoleViewContentType type, @Nullable HyperlinkInfo info);
}
