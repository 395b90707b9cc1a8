// Stand-in for the platform's regular-expression PSI element RegExpBoundary (the RegExp language is the host's); a PSI element here.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpBoundary extends PsiElement, RegExpAtom {
  enum Type { LINE_START, LINE_END, WORD, UNICODE_EXTENDED_GRAPHEME, NON_WORD, BEGIN, END, END_NO_LINE_TERM, PREVIOUS_MATCH, RESET_MATCH }

  Type getType();
}
