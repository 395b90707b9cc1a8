// Stand-in for the platform's regular-expression options PSI (the letters of an inline (?imsx) group).
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpOptions extends PsiElement {
  /** Whether the letters hold the option letter. */
  default boolean isSet(char option) {
    return getText().indexOf(option) >= 0;
  }
}
