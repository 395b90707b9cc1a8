// Stand-in for the platform's regular-expression PSI element RegExpClassElement (the RegExp language is the host's): one item of a character class.
package org.intellij.lang.regexp.psi;

public interface RegExpClassElement extends RegExpAtom {
}
