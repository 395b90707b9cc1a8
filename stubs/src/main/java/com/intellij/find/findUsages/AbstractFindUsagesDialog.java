// Stand-in for the platform's AbstractFindUsagesDialog: a plain Swing dialog with what to find and the search options as
// check boxes; OK writes the ticked options into the search's options.
package com.intellij.find.findUsages;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.StateRestoringCheckBox;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractFindUsagesDialog extends DialogWrapper {
  private final FindUsagesOptions myFindUsagesOptions;
  private final boolean myIsShowInNewTab;
  private final boolean mySearchForTextOccurrencesAvailable;
  private StateRestoringCheckBox myCbToSearchForTextOccurrences;

  protected AbstractFindUsagesDialog(Project project, FindUsagesOptions findUsagesOptions, boolean toShowInNewTab,
                                     boolean mustOpenInNewTab, boolean isSingleFile, boolean searchForTextOccurrencesAvailable) {
    super(project, true);
    myFindUsagesOptions = findUsagesOptions;
    myIsShowInNewTab = toShowInNewTab || mustOpenInNewTab;
    mySearchForTextOccurrencesAvailable = searchForTextOccurrencesAvailable && !isSingleFile;
    setTitle("Find Usages");
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    JPanel findWhatPanel = createFindWhatPanel();
    if (findWhatPanel != null) panel.add(findWhatPanel);
    JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
    addUsagesOptions(optionsPanel);
    panel.add(optionsPanel);
    return panel;
  }

  /** The panel of what to find; none by default. */
  protected JPanel createFindWhatPanel() {
    return null;
  }

  /** Adds the search's options to the panel: text occurrences, where the element offers them. */
  protected void addUsagesOptions(JPanel optionsPanel) {
    if (mySearchForTextOccurrencesAvailable) {
      myCbToSearchForTextOccurrences = addCheckboxToPanel("Search for text occurrences", myFindUsagesOptions.isSearchForTextOccurrences, optionsPanel, false);
    }
  }

  protected StateRestoringCheckBox addCheckboxToPanel(String name, boolean toSelect, JPanel panel, boolean toUpdate) {
    // toUpdate is ignored in this stub; the platform then refreshes the dialog whenever the box is
    // clicked.
    StateRestoringCheckBox checkBox = new StateRestoringCheckBox(name, toSelect);
    panel.add(checkBox);
    return checkBox;
  }

  /** Writes the ticked options into the options. */
  public void calcFindUsagesOptions(FindUsagesOptions options) {
    options.isSearchForTextOccurrences = myCbToSearchForTextOccurrences != null && myCbToSearchForTextOccurrences.isSelected();
  }

  public FindUsagesOptions getFindUsagesOptions() {
    return myFindUsagesOptions;
  }

  public boolean isShowInSeparateWindow() {
    return myIsShowInNewTab;
  }

  /** Whether OK may close the dialog; always here (no scope chooser to check). */
  protected boolean shouldDoOkAction() {
    return true;
  }

  @Override
  protected void doOKAction() {
    if (!shouldDoOkAction()) return;
    calcFindUsagesOptions(myFindUsagesOptions);
    super.doOKAction();
  }
}
