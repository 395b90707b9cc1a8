// Stand-in for the platform's regular-expression PSI element RegExpElementVisitor (the RegExp language is the host's): a visitor with a method for each kind of element it looks at.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElementVisitor;

public class RegExpElementVisitor extends PsiElementVisitor {
  public void visitRegExpClass(RegExpClass regExpClass) {
    visitElement(regExpClass);
  }
}
