/*
 * Hides constants from the structure view, covering both class constants (fields flagged as
 * constant) and standalone Constant elements. isReverted returns true, so the toggle reads as
 * "show constants" and the hiding applies when that option is off.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.util.treeView.smartTree.ActionPresentation;
import com.intellij.ide.util.treeView.smartTree.ActionPresentationData;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpConstantsFilter implements Filter {
  @Override
  public boolean isVisible(TreeElement treeNode) {
    // Elements that are not PHP structure elements always stay visible.
    if (treeNode instanceof PhpStructureViewTreeElement element) {
      PsiElement e = element.getPsiElement();
      // Non-constant fields fall through to the final return and stay visible, because
      // PhpFieldsFilter handles those.
      if (e instanceof Field field) {
        if (field.isConstant()) {
          return false;
        }
      }
      else if (e instanceof Constant) {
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
    return new ActionPresentationData(getName(), null, PhpIcons.CONSTANT);
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("show.constants");
  }
}
