/*
 * Checks a PHP heredoc's indentation against the whitespace that comes before the name in its
 * closing tag. The end-indent range is found first; the indent must use a single kind of
 * character, and every later non-empty line must start with it. Each problem is returned as a
 * range in the heredoc text together with a localized message.
 */
package com.jetbrains.php.util;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFlexibleHeredocHelper {
  @NotNull
  public static String getEndTagIndent(@NotNull StringLiteralExpression heredoc) {
    TextRange rangeInClosingTag = getEndTagIndentRangeInClosingTag(heredoc);
    if (rangeInClosingTag == null) return "";
    return rangeInClosingTag.substring(heredoc.getLastChild().getText());
  }

  /**
   * Returns null when the closing tag has no indent or nothing is wrong. A mixed end indent is
   * reported on the last line; otherwise the first offending line is reported.
   */
  @Nullable
  public static Pair<TextRange, @Nls String> validateHeredocIndentation(@NotNull StringLiteralExpression heredoc) {
    TextRange endTagIndentRangeInClosingTag = getEndTagIndentRangeInClosingTag(heredoc);
    if (endTagIndentRangeInClosingTag != null) {
      String endTagIndentString = getEndTagIndent(heredoc);
      String endTagIndentionError = validateEndTagIndent(endTagIndentString);
      String heredocText = heredoc.getText();
      String[] lines = heredocText.split("\n");
      if (endTagIndentionError != null) return new Pair<>(getIndentRangeInHeredoc(heredoc, heredocText, lines.length-1), endTagIndentionError);
      // Starts at 1, so the opening line is never checked; empty lines may lack the indent.
      for (int i=1; i < lines.length; i++) {
        if (!lines[i].isEmpty() && !lines[i].startsWith(endTagIndentString)) {
          return new Pair<>(getIndentRangeInHeredoc(heredoc, heredocText, i), PhpBundle.message("php.annotator.heredoc.indent.validation.wrong.content.indent"));
        }
      }
    }
    return null;
  }

  /**
   * Skips the closing text's first character and ends where the name starts. For example, one
   * character, four spaces and the name give index 5 and the range 1..5. If the name is missing or
   * found at 0, the result is null.
   */
  @Nullable
  private static TextRange getEndTagIndentRangeInClosingTag(@NotNull StringLiteralExpression heredoc) {
    assert heredoc.isHeredoc();

    PsiElement heredocClosingTag = heredoc.getLastChild();
    int index;
    String name;
    if ((name = heredoc.getName()) != null && (index = heredocClosingTag.getText().indexOf(name)) >= 1){
      return new TextRange(1, index);
    }
    return null;
  }

  /**
   * Finds the indentNumber-th newline and ends at the next newline or at the text's length. For
   * "a\nbb\ncc" with indentNumber 1, the result is 1..4.
   */
  @NotNull
  private static TextRange getIndentRangeInHeredoc(StringLiteralExpression heredoc, String heredocText, int indentNumber) {
    int indexOf = 0;
    for (int i = indentNumber; i > 0; i--) {
      indexOf = heredocText.indexOf("\n", indexOf+1);
    }
    int endIndex = heredocText.indexOf("\n",indexOf+1);
    endIndex = endIndex == -1 ? heredoc.getTextRange().shiftLeft(heredoc.getTextRange().getStartOffset()).getEndOffset() : endIndex;
    return new TextRange(indexOf, endIndex);
  }

  @Nullable
  @Nls
  public static String validateEndTagIndent(@Nullable String endTagIndent) {
    // Null or empty means no indent, which is valid.
    if (endTagIndent == null || endTagIndent.isEmpty()) return null;
    char spaceType = endTagIndent.charAt(0);
    for (char it : endTagIndent.toCharArray()) {
      if (it != spaceType)
        return PhpBundle.message("php.annotator.heredoc.indent.validation.mixed.space.and.tab.characters");
    }
    return null;
  }
}
