// Stand-in for the platform's regular-expression number PSI (a quantifier count): its text with escapes undone.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpNumber extends PsiElement {
  String getUnescapedText();
}
