// Stand-in for the platform's DocumentUtil: ranges of a document's lines.
package com.intellij.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;

public final class DocumentUtil {
  private DocumentUtil() {
  }

  /** The offset where the line holding the offset starts. */
  public static int getLineStartOffset(int offset, @NotNull Document document) {
    return document.getLineStartOffset(document.getLineNumber(offset));
  }

  /** The line's text without its line break. */
  public static @NotNull TextRange getLineTextRange(@NotNull Document document, int line) {
    return TextRange.create(document.getLineStartOffset(line), document.getLineEndOffset(line));
  }
}
