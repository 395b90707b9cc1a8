// Stand-in for the platform's IdeView: the view (a project tree) an action is performed in: its selected folders.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

public interface IdeView {
  PsiDirectory[] getDirectories();

  PsiDirectory getOrChooseDirectory();

  void selectElement(PsiElement element);
}
