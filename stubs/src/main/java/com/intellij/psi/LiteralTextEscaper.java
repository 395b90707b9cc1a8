// Stand-in for the platform's LiteralTextEscaper: turns the text of a literal into the value it stands for.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public abstract class LiteralTextEscaper<T extends PsiLanguageInjectionHost> {
  protected final T myHost;

  protected LiteralTextEscaper(T host) {
    myHost = host;
  }

  /** Appends the value of the host's text in the range; returns whether it was all well formed. */
  public abstract boolean decode(TextRange rangeInsideHost, StringBuilder outChars);

  /** The offset in the host of the given offset in the decoded value. */
  public abstract int getOffsetInHost(int offsetInDecoded, TextRange rangeInsideHost);

  public abstract boolean isOneLine();

  public TextRange getRelevantTextRange() {
    return TextRange.from(0, myHost.getTextLength());
  }
}
