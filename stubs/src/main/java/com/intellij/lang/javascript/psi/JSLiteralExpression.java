// Stand-in for the JavaScript plug-in's literal expression: here a string literal of a .js file.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSLiteralExpression extends PsiElement {
  /** Whether the literal is a quoted string ('…' or "…"), not a template (`…`). */
  boolean isStringLiteral();
}
