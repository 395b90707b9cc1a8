/*
 * Hides PHP properties, meaning fields that are not constants, from the structure view. Constant
 * fields are left visible so that PhpConstantsFilter alone governs them. As a reverted filter, its
 * toggle reads as "show properties".
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpFieldsFilter implements Filter {
  @Override
  public boolean isVisible(TreeElement treeNode) {
    if (treeNode instanceof PhpStructureViewTreeElement element) {
      PsiElement e = element.getPsiElement();
      if (e instanceof Field field) {
        // Class constants are modelled as fields too, so they must be let through here to keep
        // this filter off constants.
        if (field.isConstant()) {
          return true;
        }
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
    return new ActionPresentationData(getName(), null, PhpIcons.FIELD);
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("show.properties");
  }
}
