// Stand-in for the platform's CodeStyleManager: the entry to the code formatter. The host's formatting engine is not
// rebuilt here, so reformatting keeps the text as it is written and a line keeps its indent; the answers about indents
// are read from the text.
package com.intellij.psi.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collection;

public final class CodeStyleManager {
  private static final CodeStyleManager INSTANCE = new CodeStyleManager();

  public static CodeStyleManager getInstance(Project project) {
    return INSTANCE;
  }

  public PsiElement reformat(PsiElement element) {
    return element;
  }

  public PsiElement reformat(PsiElement element, boolean canChangeWhiteSpacesOnly) {
    return element;
  }

  public PsiElement reformatRange(PsiElement element, int startOffset, int endOffset) {
    return element;
  }

  public PsiElement reformatRange(PsiElement element, int startOffset, int endOffset, boolean canChangeWhiteSpacesOnly) {
    return element;
  }

  public void reformatText(PsiFile file, int startOffset, int endOffset) {
  }

  public void reformatText(PsiFile file, Collection<? extends TextRange> ranges) {
  }

  public void reformatNewlyAddedElement(ASTNode block, ASTNode addedElement) {
  }

  /** Returns the offset of the first non-blank character of the line, which keeps its indent. */
  public int adjustLineIndent(PsiFile file, int offset) {
    return firstNonBlank(file.getText(), offset);
  }

  public void adjustLineIndent(PsiFile file, TextRange range) {
  }

  public int adjustLineIndent(Document document, int offset) {
    return firstNonBlank(document.getText(), offset);
  }

  /** The blank characters that start the line holding the offset. */
  public String getLineIndent(PsiFile file, int offset) {
    String text = file.getText();
    int lineStart = text.lastIndexOf('\n', Math.max(0, Math.min(offset, text.length()) - 1)) + 1;
    return text.substring(lineStart, firstNonBlank(text, lineStart));
  }

  private static int firstNonBlank(String text, int offset) {
    int i = Math.max(0, Math.min(offset, text.length()));
    while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) i++;
    return i;
  }
}
