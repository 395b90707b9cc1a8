// Stand-in for the platform's regular-expression PSI element RegExpClosure (the RegExp language is the host's): an atom with its quantifier.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpClosure extends RegExpAtom {
  RegExpAtom getAtom();

  /** The quantifier (*, +, ?, {n,m}) whose first child is its first token. */
  PsiElement getQuantifier();
}
