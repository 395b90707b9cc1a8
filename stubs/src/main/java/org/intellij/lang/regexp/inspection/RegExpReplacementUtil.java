// Stand-in for the platform's RegExpReplacementUtil: replaces a regular-expression element by new text in its host.
package org.intellij.lang.regexp.inspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;

public final class RegExpReplacementUtil {
  private RegExpReplacementUtil() {
  }

  /** Replaces the element by the element its new text parses to, in its file with that text in its place. */
  public static void replaceInContext(PsiElement element, String text) {
    String fileText = element.getContainingFile().getText();
    TextRange range = element.getTextRange();
    PsiElement file = PsiFileFactory.getInstance(element.getProject()).createFileFromText(
      "dummy", element.getLanguage(), fileText.substring(0, range.getStartOffset()) + text + fileText.substring(range.getEndOffset()));
    PsiElement replacement = file.findElementAt(range.getStartOffset());
    while (replacement != null && replacement != file && !replacement.getText().equals(text)) replacement = replacement.getParent();
    if (replacement == null || replacement == file) throw new IllegalArgumentException("'" + text + "' is no element of " + element.getLanguage());
    element.replace(replacement);
  }
}
