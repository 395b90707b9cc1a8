/*
 * Declares the calls the introduce-constant presenter makes on its dialog. setData fills it with
 * the occurrence count, the suggested names, the handler, the scope, whether const syntax is
 * allowed, the visibility to preselect and whether moving to a class is on at first.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDisplay;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

/** The introduce constant dialog as its presenter sees it. */
public interface PhpIntroduceConstantDisplay extends PhpIntroduceBaseDisplay, PhpIntroduceConstantSettings {
  void setData(int occurrencesCount,
               String[] suggestedNames,
               PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceConstantDisplay> handler,
               PsiElement scope,
               boolean allowConstSyntax,
               PhpModifier.Access access,
               boolean moveToClassByDefault);

  /**
   * Sets the initial replace-all-occurrences choice.
   */
  void setAllOccurrencesByDefault(boolean allOccurrences);
}
