/*
 * Dialog for finding usages of a PHP method, which adds an include-child-methods checkbox to the
 * base options panel. addUsagesOptions creates the checkbox and sets its initial state from the
 * global overloaded-methods search setting. calcFindUsagesOptions copies the checkbox state into
 * PhpFindUsagesOptions. On OK, doOKAction writes the state back to that global setting before the
 * base action runs. The checkbox field is only assigned in addUsagesOptions, so that method must
 * run before the other two read it.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.FindUsagesSettings;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.StateRestoringCheckBox;
import com.jetbrains.php.PhpBundle;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpFindMethodUsagesDialog extends PhpFindUsagesDialogBase {
  /**
   * Null until addUsagesOptions assigns it.
   */
  private StateRestoringCheckBox myCbIncludeChildMethods;

  public PhpFindMethodUsagesDialog(@NotNull PsiElement element,
                                   @NotNull Project project,
                                   @NotNull FindUsagesOptions findUsagesOptions,
                                   boolean toShowInNewTab,
                                   boolean mustOpenInNewTab,
                                   boolean isSingleFile,
                                   @NotNull FindUsagesHandler handler) {
    super(element, project, findUsagesOptions, toShowInNewTab, mustOpenInNewTab, isSingleFile, handler);
  }

  @Override
  public void calcFindUsagesOptions(final FindUsagesOptions options) {
    super.calcFindUsagesOptions(options);
    // Only the PHP options type has the child-methods flag; any other options object keeps just
    // what the base class filled in.
    if (options instanceof PhpFindUsagesOptions) {
      ((PhpFindUsagesOptions)options).isIncludeChildMethods = myCbIncludeChildMethods.isSelected();
    }
  }

  @Override
  protected void doOKAction() {
    // The global setting is saved only when shouldDoOkAction returns true, so an OK that is
    // refused leaves the stored preference unchanged.
    if (shouldDoOkAction()) {
      FindUsagesSettings.getInstance().setSearchOverloadedMethods(myCbIncludeChildMethods.isSelected());
      super.doOKAction();
    }
  }

  @Override
  protected void addUsagesOptions(@NotNull JPanel optionsPanel) {
    super.addUsagesOptions(optionsPanel);
    // The initial state comes from the same global setting that doOKAction saves, so the last
    // confirmed choice reappears the next time the dialog opens.
    myCbIncludeChildMethods = addCheckboxToPanel(PhpBundle.message("find.options.include.child.methods.checkbox"),
                                                 FindUsagesSettings.getInstance().isSearchOverloadedMethods(), optionsPanel, false);
  }

  /**
   * Returns an empty panel with a vertical box layout; this method adds nothing to it.
   */
  protected JPanel createFindWhatPanel() {
    JPanel findWhatPanel = new JPanel();
    findWhatPanel.setLayout(new BoxLayout(findWhatPanel, BoxLayout.Y_AXIS));
    return findWhatPanel;
  }
}
