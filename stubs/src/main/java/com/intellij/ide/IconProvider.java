// Stand-in for the platform's IconProvider extension: gives an element's icon, or null to leave it to other providers.
package com.intellij.ide;

import com.intellij.psi.PsiElement;

import javax.swing.Icon;

public abstract class IconProvider {
  public abstract Icon getIcon(PsiElement element, int flags);
}
