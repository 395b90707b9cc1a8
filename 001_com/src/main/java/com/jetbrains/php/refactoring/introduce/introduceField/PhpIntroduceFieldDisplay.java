/*
 * Describes the field dialog as its presenter uses it. Through the settings interface it reports
 * the user's choices. Through setData it receives the occurrence count, the suggested names, the
 * handler that validates input, and flags that say which init places to offer.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDisplay;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

/** The introduce field dialog as its presenter sees it: which init places it offers. */
public interface PhpIntroduceFieldDisplay extends PhpIntroduceBaseDisplay, PhpIntroduceFieldSettings {
  /**
   * In PhpIntroduceFieldDialog this call also runs init(), so it has to happen before the dialog
   * is shown. isStatic only sets the checkbox's starting state.
   */
  void setData(int occurrencesCount,
               String[] suggestedNames,
               PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceFieldDisplay> handler,
               boolean allowInitInFieldDeclaration,
               boolean allowInitInConstructor,
               boolean allowInitInSetUp,
               boolean allowInitInCurrentMethod,
               boolean allowIntroduceMethodPanel,
               boolean isStatic,
               boolean replaceSourceElement);
}
