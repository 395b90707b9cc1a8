// Stand-in for the platform's regular-expression PSI element RegExpCharRange (the RegExp language is the host's): a range a-z of a character class.
package org.intellij.lang.regexp.psi;

public interface RegExpCharRange extends RegExpClassElement {
  RegExpChar getFrom();

  /** The upper bound, null when the range is not finished. */
  RegExpChar getTo();
}
