/*
 * Registers Extract Class as a PHP refactoring action that can also run outside the editor, for
 * PHP and its dialects. It hands both the enablement check and the execution to one shared
 * handler.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.actions.BaseRefactoringAction;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractClassAction extends BaseRefactoringAction {
  /**
   * The handler is stateless and static, so every instance of the action shares it.
   */
  private static final PhpExtractClassHandler myExtractClassHandler = new PhpExtractClassHandler();

  @Override
  protected boolean isAvailableInEditorOnly() {
    // False lets the action run from places other than the editor, such as a structure or project
    // view, where enablement goes by the selected elements.
    return false;
  }

  @Override
  protected boolean isEnabledOnElements(PsiElement @NotNull [] elements) {
    return myExtractClassHandler.isEnabledOnElements(elements);
  }

  @Override
  protected boolean isAvailableForLanguage(Language language) {
    return language.isKindOf(PhpLanguage.INSTANCE);
  }

  @Override
  protected @Nullable RefactoringActionHandler getHandler(@NotNull DataContext dataContext) {
    return myExtractClassHandler;
  }
}
