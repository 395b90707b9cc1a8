/*
 * Makes a PHP group statement selectable by the editor's extend-selection action, reusing the
 * statement-group range logic of its base class.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.editor.selection.BasicPhpStatementGroupSelectioner;
import com.jetbrains.php.lang.psi.elements.GroupStatement;

import org.jetbrains.annotations.NotNull;

public final class PhpStatementGroupSelectioner extends BasicPhpStatementGroupSelectioner {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return e instanceof GroupStatement;
  }
}
