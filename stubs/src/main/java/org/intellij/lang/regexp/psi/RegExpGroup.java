// Stand-in for the platform's regular-expression PSI element RegExpGroup (the RegExp language is the host's); a PSI element here.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpGroup extends PsiElement, RegExpAtom {
  boolean isCapturing();

  String getGroupName();

  /** Whether the group has a name, in any of the syntaxes. */
  default boolean isAnyNamedGroup() {
    return getGroupName() != null;
  }

  /** The pattern inside the group. */
  RegExpPattern getPattern();
}
