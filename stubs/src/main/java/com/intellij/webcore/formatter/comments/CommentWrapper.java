// Stand-in for the platform's CommentWrapper: wraps the lines of a doc comment that run past the right
// margin at their last space before it; continuation lines of a tag line up under its text when aligned.
package com.intellij.webcore.formatter.comments;

import java.util.List;

public final class CommentWrapper {
  private CommentWrapper() {
  }

  /** The comment's new text, or null when no line runs past the margin. */
  public static String wrapCommentLines(DocCommentLineDataBuilder builder, int rightMargin) {
    int indent = builder.getIndent();
    String prefix = " ".repeat(indent) + " * ";
    List<String> lines = builder.getLines();
    StringBuilder result = new StringBuilder("/**\n");
    boolean wrapped = false;
    for (String line : lines) {
      String continuation = prefix;
      if (builder.isAlign() && line.startsWith("@")) {
        int space = line.indexOf(' ');
        if (space > 0) continuation = prefix + " ".repeat(space + 1);
      }
      String rest = line;
      String linePrefix = prefix;
      while (linePrefix.length() + rest.length() > rightMargin) {
        int limit = rightMargin - linePrefix.length();
        int breakAt = limit > 0 ? rest.lastIndexOf(' ', limit) : -1;
        if (breakAt <= 0) break;
        result.append(linePrefix).append(rest, 0, breakAt).append('\n');
        rest = rest.substring(breakAt + 1);
        linePrefix = continuation;
        wrapped = true;
      }
      result.append((linePrefix + rest).stripTrailing()).append('\n');
    }
    if (!wrapped) return null;
    return result.append(" ".repeat(indent)).append(" */").toString();
  }
}
