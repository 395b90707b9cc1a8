// Stand-in for the platform's AbstractCommand: one line of a playback script (its text and line number); running it
// runs the command's own _execute against the context.
package com.intellij.openapi.ui.playback.commands;

import com.intellij.openapi.ui.playback.PlaybackContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;

public abstract class AbstractCommand {
  private final String myText;
  private final int myLine;

  public AbstractCommand(@NotNull String text, int line) {
    myText = text;
    myLine = line;
  }

  public @NotNull String getText() {
    return myText;
  }

  public int getLine() {
    return myLine;
  }

  public final @NotNull Promise<Object> execute(@NotNull PlaybackContext context) {
    return _execute(context);
  }

  protected abstract @NotNull Promise<Object> _execute(@NotNull PlaybackContext context);
}
