// Stand-in for the platform's regular-expression set-options PSI: an inline (?on-off) group.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpSetOptions extends PsiElement {
  /** The options turned on, null when there are none. */
  RegExpOptions getOnOptions();
}
