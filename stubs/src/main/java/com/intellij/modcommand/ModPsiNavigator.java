// Stand-in for the platform's ModPsiNavigator: where the caret and the selection go once a change is made.
package com.intellij.modcommand;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public interface ModPsiNavigator {
  void moveCaretTo(int offset);

  void moveCaretTo(PsiElement element);

  int getCaretOffset();

  void select(TextRange range);

  void select(PsiElement element);
}
