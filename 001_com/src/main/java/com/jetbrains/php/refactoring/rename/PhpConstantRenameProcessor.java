/*
 * Handles renaming of PHP constants without adding any extra renames. The text-occurrence and
 * comment search options are stored in the constant-specific fields of the shared
 * PhpRefactoringSettings instance. This keeps those choices across constant renames and separate
 * from the class options.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import org.jetbrains.annotations.NotNull;

public final class PhpConstantRenameProcessor extends PhpRenamePsiElementProcessor
{
  @Override
  public boolean canProcessElement(@NotNull final PsiElement element)
  {
    return element instanceof Constant;
  }

  @Override
  public boolean isToSearchForTextOccurrences(@NotNull final PsiElement element)
  {
    // Each getter here and its matching setter below use the same field, so a value set during one
    // rename becomes the default for the next constant rename.
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_CONSTANT;
  }

  @Override
  public boolean isToSearchInComments(@NotNull final PsiElement element)
  {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_CONSTANT;
  }

  @Override
  public void setToSearchForTextOccurrences(@NotNull final PsiElement element, final boolean enabled)
  {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_CONSTANT = enabled;
  }

  @Override
  public void setToSearchInComments(@NotNull final PsiElement element, final boolean enabled)
  {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_CONSTANT = enabled;
  }
}
