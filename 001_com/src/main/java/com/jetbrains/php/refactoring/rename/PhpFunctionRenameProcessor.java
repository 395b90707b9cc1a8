/*
 * Supports renaming standalone PHP functions, excluding methods and closures. The search options
 * use function-specific flags on the shared PhpRefactoringSettings instance. Conflict detection is
 * handed to PhpFunctionConflictDetector, and its message, if any, is recorded against the function
 * being renamed.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.validation.PhpFunctionConflictDetector;

import org.jetbrains.annotations.NotNull;

public final class PhpFunctionRenameProcessor extends PhpRenamePsiElementProcessor {
  @Override
  public boolean canProcessElement(final @NotNull PsiElement element) {
    // Methods and closures are Function subtypes too, so both are excluded explicitly.
    return element instanceof Function && !(element instanceof Method) && !((Function)element).isClosure();
  }

  @Override
  public boolean isToSearchForTextOccurrences(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FUNCTION;
  }

  @Override
  public boolean isToSearchInComments(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FUNCTION;
  }

  @Override
  public void setToSearchForTextOccurrences(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FUNCTION = enabled;
  }

  @Override
  public void setToSearchInComments(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FUNCTION = enabled;
  }

  @Override
  public void findExistingNameConflicts(@NotNull PsiElement element, @NotNull String newName, @NotNull MultiMap<PsiElement, String> conflicts) {
    // The cast relies on the element having passed canProcessElement.
    PhpFunctionConflictDetector detector = new PhpFunctionConflictDetector((Function)element);
    String conflict = detector.findConflicts(newName);
    // A null or empty result means no conflict. Unlike the field and method processors, the
    // conflict is keyed by the renamed function itself rather than by the clashing element.
    if (StringUtil.isNotEmpty(conflict)) {
      conflicts.putValue(element, conflict);
    }
  }
}
