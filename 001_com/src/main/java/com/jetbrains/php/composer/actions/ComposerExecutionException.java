package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Composer cannot be started as configured; the message is made of text pieces, some of them links (such as to the
 * settings that would fix it).
 */
public class ComposerExecutionException extends ExecutionException {
  /**
   * The pieces are kept so a console can print the links, not just the plain message.
   */
  public final List<Pair<String, ? extends HyperlinkInfo>> myText;

  public ComposerExecutionException(@NotNull List<Pair<String, ? extends HyperlinkInfo>> text) {
    // The plain message is the pieces' text joined, with links dropped. For example, "Composer is
    // not configured. " and "Configure" give "Composer is not configured. Configure".
    super(textOf(text));
    myText = text;
  }

  private static String textOf(List<Pair<String, ? extends HyperlinkInfo>> text) {
    StringBuilder sb = new StringBuilder();
    for (Pair<String, ? extends HyperlinkInfo> piece : text) sb.append(piece.first);
    return sb.toString();
  }
}
