// Stand-in for the platform's PsiLanguageInjectionHost: an element (a string literal) whose value may hold
// text of another language.
package com.intellij.psi;

public interface PsiLanguageInjectionHost extends PsiElement {
  boolean isValidHost();

  PsiLanguageInjectionHost updateText(String text);

  LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper();

  /** A piece of an injected file: the range of the host's text it is made of, with the text put before and after it. */
  interface Shred {
    PsiLanguageInjectionHost getHost();

    com.intellij.openapi.util.TextRange getRangeInsideHost();

    String getPrefix();

    String getSuffix();
  }
}
