// Stand-in for the platform's DocCommentLineDataBuilder: the lines of a doc comment as the comment wrapper
// reads them: the indent the comment starts at, and for each line its text after the leading "*".
package com.intellij.webcore.formatter.comments;

import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import java.util.ArrayList;
import java.util.List;

public class DocCommentLineDataBuilder {
  private final PsiElement myComment;
  private final boolean myAlign;
  private final CommonCodeStyleSettings mySettings;

  public DocCommentLineDataBuilder(PsiElement comment, boolean align, CommonCodeStyleSettings settings) {
    myComment = comment;
    myAlign = align;
    mySettings = settings;
  }

  /** The column the comment's first line starts at in its file. */
  public int getIndent() {
    String fileText = myComment.getContainingFile().getText();
    int start = myComment.getTextRange().getStartOffset();
    int lineStart = fileText.lastIndexOf('\n', start - 1) + 1;
    return start - lineStart;
  }

  /** Whether continuation lines of a wrapped tag line up under its text. */
  public boolean isAlign() {
    return myAlign;
  }

  public CommonCodeStyleSettings getSettings() {
    return mySettings;
  }

  /** The comment's lines with "/**", "*" and "*&#47;" taken off. */
  public List<String> getLines() {
    String text = myComment.getText();
    if (text.startsWith("/**")) text = text.substring(3);
    if (text.endsWith("*/")) text = text.substring(0, text.length() - 2);
    List<String> lines = new ArrayList<>();
    for (String line : text.split("\n", -1)) {
      String trimmed = line.trim();
      if (trimmed.startsWith("*")) trimmed = trimmed.substring(1);
      if (trimmed.startsWith(" ")) trimmed = trimmed.substring(1);
      lines.add(trimmed);
    }
    while (!lines.isEmpty() && lines.get(0).isBlank()) lines.remove(0);
    while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) lines.remove(lines.size() - 1);
    return lines;
  }
}
