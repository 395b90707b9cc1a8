// Stand-in for the platform's DebugUtil: a PSI tree as indented text, one element a line (for error messages).
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

public final class DebugUtil {
  private DebugUtil() {
  }

  public static String psiToString(PsiElement root, boolean skipWhitespaces) {
    StringBuilder out = new StringBuilder();
    append(out, root, 0, skipWhitespaces);
    return out.toString();
  }

  private static void append(StringBuilder out, PsiElement element, int indent, boolean skipWhitespaces) {
    if (skipWhitespaces && element instanceof PsiWhiteSpace) return;
    out.append("  ".repeat(indent)).append(element);
    // Line breaks in leaf text stay raw; the platform escapes them.
    if (element.getFirstChild() == null) out.append("('").append(element.getText()).append("')");
    out.append('\n');
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      append(out, child, indent + 1, skipWhitespaces);
    }
  }
}
