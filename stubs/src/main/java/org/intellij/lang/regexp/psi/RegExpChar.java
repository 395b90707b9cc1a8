// Stand-in for the platform's regular-expression PSI element RegExpChar (the RegExp language is the host's); a PSI element here.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpChar extends PsiElement, RegExpClassElement {
  /** The code point the character stands for, -1 when it names none. */
  int getValue();
}
