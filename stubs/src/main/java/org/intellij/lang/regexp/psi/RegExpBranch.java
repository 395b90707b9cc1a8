// Stand-in for the platform's regular-expression PSI element RegExpBranch (the RegExp language is the host's): one alternative of a pattern, its atoms in order.
package org.intellij.lang.regexp.psi;

public interface RegExpBranch extends RegExpElement {
  RegExpAtom[] getAtoms();
}
