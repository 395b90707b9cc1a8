// Stand-in for the platform's ElementManipulator: changes the text of an element of one kind (registered for its class
// under com.intellij.lang.elementManipulator), e.g. the value of a literal a reference lies in.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;

public interface ElementManipulator<T extends PsiElement> {
  /** Puts the new content in place of the range of the element's text; the element (or the one that replaced it). */
  T handleContentChange(T element, TextRange range, String newContent) throws IncorrectOperationException;

  /** The part of the element's text that is its value. */
  TextRange getRangeInElement(T element);
}
