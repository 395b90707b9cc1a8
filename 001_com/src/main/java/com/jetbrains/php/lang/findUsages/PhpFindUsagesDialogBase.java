/*
 * The dialog is built through its constructor alone, which hands every argument on to the base
 * dialog and computes the one flag that decides whether text occurrences are offered.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.findUsages.AbstractFindUsagesDialog;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Find Usages dialog of a PHP element: the common options, with text occurrences offered when the handler offers them
 * for the element.
 */
public class PhpFindUsagesDialogBase extends AbstractFindUsagesDialog {
  public PhpFindUsagesDialogBase(@NotNull PsiElement element,
                                 @NotNull Project project,
                                 @NotNull FindUsagesOptions findUsagesOptions,
                                 boolean toShowInNewTab,
                                 boolean mustOpenInNewTab,
                                 boolean isSingleFile,
                                 @NotNull FindUsagesHandler handler) {
    // True only when the handler is a PhpFindUsagesHandler and it reports text search as available
    // for this element in this scope; any other handler type gives false.
    super(project, findUsagesOptions, toShowInNewTab, mustOpenInNewTab, isSingleFile,
          handler instanceof PhpFindUsagesHandler phpHandler && phpHandler.isSearchForTextOccurrencesAvailable(element, isSingleFile));
  }
}
