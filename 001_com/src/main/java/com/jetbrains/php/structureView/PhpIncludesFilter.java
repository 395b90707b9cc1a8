/*
 * Hides include and require elements from the structure view. Anything else, including elements
 * that are not PHP structure elements, stays visible. As a reverted filter, its toggle reads as
 * "show includes".
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.elements.Include;

import org.jetbrains.annotations.NotNull;

public class PhpIncludesFilter implements Filter {
  @Override
  public boolean isVisible(TreeElement treeNode) {
    if (treeNode instanceof PhpStructureViewTreeElement element) {
      PsiElement e = element.getPsiElement();
      if (e instanceof Include) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isReverted() {
    return true;
  }

  @Override
  public @NotNull ActionPresentation getPresentation() {
    return new ActionPresentationData(getName(), null, PhpIcons.INCLUDE);
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("show.includes");
  }
}
