// Stand-in for the platform's Lookup: the completion list shown in an editor (the characters that choose an item of it,
// the file it completes in).
package com.intellij.codeInsight.lookup;

public interface Lookup {
  /** Enter. */
  char NORMAL_SELECT_CHAR = '\n';
  /** Tab: the item replaces the identifier after the caret too. */
  char REPLACE_SELECT_CHAR = '\t';
  /** The only item, inserted without the list being shown. */
  char AUTO_INSERT_SELECT_CHAR = (char)0;
  /** Complete Statement (Ctrl+Shift+Enter). */
  char COMPLETE_STATEMENT_SELECT_CHAR = '\r';

  /** The file completion runs in. */
  com.intellij.psi.PsiFile getPsiFile();

  /** The element at the caret of the file completed, or null. */
  com.intellij.psi.PsiElement getPsiElement();

  com.intellij.openapi.project.Project getProject();
}
