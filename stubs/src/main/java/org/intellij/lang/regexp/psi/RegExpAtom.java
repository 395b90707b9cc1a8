// Stand-in for the platform's regular-expression PSI element RegExpAtom (the RegExp language is the host's): one item of a branch.
package org.intellij.lang.regexp.psi;

public interface RegExpAtom extends RegExpElement {
}
