// Stand-in for the platform's regular-expression PSI element RegExpElement (the RegExp language is the host's): any element of a regular expression's tree.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpElement extends PsiElement {
  /** The text with its escapes undone. */
  default String getUnescapedText() {
    // This stub gives the raw text; the platform's elements undo the host string's escapes.
    return getText();
  }
}
