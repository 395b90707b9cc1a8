/*
 * Extend-selection handler for PhpDoc types: it accepts only PhpDocType elements whose language is
 * PHP or a kind of it, and gives the base selectioner the PhpDocType children of a parent to build
 * ranges from.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.editor.selection.BasicPhpDocTypeSelectioner;

import org.jetbrains.annotations.NotNull;

public final class PhpDocTypeSelectioner extends BasicPhpDocTypeSelectioner {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return e.getLanguage().isKindOf(PhpLanguage.INSTANCE) && e instanceof PhpDocType;
  }

  @Override
  protected PsiElement[] getDocTypes(PsiElement parent) {
    // PsiTreeUtil.getChildrenOfType returns null, not an empty array, when the parent has no
    // PhpDocType children.
    return PsiTreeUtil.getChildrenOfType(parent, PhpDocType.class);
  }
}
