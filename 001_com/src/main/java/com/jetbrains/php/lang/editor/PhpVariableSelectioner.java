/*
 * Adds a selection range covering a PHP variable's name without the dollar sign, but only when the
 * smart-keys setting for it is on.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.editor.selection.BasicPhpVariableSelectioner;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.List;

public final class PhpVariableSelectioner extends BasicPhpVariableSelectioner {

  @Override
  protected void selectVariableNameWithoutDollar(PsiElement variableEl, List<TextRange> result) {
    if (PhpSmartKeysConfiguration.getInstance().isSelectVariableNameWithoutDollar()) {
      // The identifier range is computed relative to the element and then shifted by the element's
      // start offset into document coordinates.
      result.add(PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, variableEl.getTextLength()), variableEl)
                   .shiftRight(variableEl.getTextRange().getStartOffset()));
    }
  }
}
