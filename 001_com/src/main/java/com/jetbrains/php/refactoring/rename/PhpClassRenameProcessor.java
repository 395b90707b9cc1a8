/*
 * Renames a PHP class and, when the class has its own constructor that isNewStyleConstructor
 * rejects, renames that constructor to the same new name. The options for searching text
 * occurrences and comments are read from and written to fields of the shared
 * PhpRefactoringSettings instance. As a result, the choice made in one class rename becomes the
 * default for later class renames.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpClassRenameProcessor extends PhpRenamePsiElementProcessor
{
  @Override
  public boolean canProcessElement(@NotNull final PsiElement element)
  {
    return element instanceof PhpClass;
  }

  @Override
  public void prepareRenaming(@NotNull final PsiElement element, @NotNull final String newName, @NotNull final Map<PsiElement, String> allRenames)
  {
    final PhpClass clazz = (PhpClass) element;
    final Method constructor = clazz.getOwnConstructor();
    // An old-style PHP constructor carries the class name, so it has to follow the class. A
    // constructor whose name isNewStyleConstructor accepts keeps its name, and a class with no own
    // constructor adds nothing.
    if (constructor != null && !PhpLangUtil.isNewStyleConstructor(constructor.getName())) {
      allRenames.put(constructor, newName);
    }
  }

  @Override
  public boolean isToSearchForTextOccurrences(@NotNull final PsiElement element)
  {
    // Each getter here and its matching setter below share one settings field, so text and comment
    // searches are configured separately from each other and from constants.
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_CLASS;
  }

  @Override
  public boolean isToSearchInComments(@NotNull final PsiElement element)
  {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_CLASS;
  }

  @Override
  public void setToSearchForTextOccurrences(@NotNull final PsiElement element, final boolean enabled)
  {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_CLASS = enabled;
  }

  @Override
  public void setToSearchInComments(@NotNull final PsiElement element, final boolean enabled)
  {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_CLASS = enabled;
  }
}
