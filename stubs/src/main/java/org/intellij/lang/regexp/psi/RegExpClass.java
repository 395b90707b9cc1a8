// Stand-in for the platform's regular-expression PSI element RegExpClass (the RegExp language is the host's): a character class [...].
package org.intellij.lang.regexp.psi;

public interface RegExpClass extends RegExpClassElement {
  boolean isNegated();

  RegExpClassElement[] getElements();
}
