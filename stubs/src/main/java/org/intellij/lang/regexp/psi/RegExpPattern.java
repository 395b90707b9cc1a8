// Stand-in for the platform's regular-expression PSI element RegExpPattern (the RegExp language is the host's): the alternatives of a pattern.
package org.intellij.lang.regexp.psi;

public interface RegExpPattern extends RegExpAtom {
  RegExpBranch[] getBranches();
}
