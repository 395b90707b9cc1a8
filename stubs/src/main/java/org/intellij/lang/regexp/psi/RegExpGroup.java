// Stand-in for the platform's regular-expression PSI element RegExpGroup (the RegExp language is the host's); a PSI element here.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpGroup extends PsiElement {
  boolean isCapturing();

  String getGroupName();
}
