/*
 * Base Swing dialog for PHP introduce refactorings. A subclass must call setData before init,
 * because setData creates myNameField and attaches the presenter handler, and init,
 * createNorthPanel and focus handling all dereference them. Each name edit schedules a delayed
 * validation. That validation asks the handler for an ok flag and an error message and enables or
 * disables OK to match. On OK the handler decides whether the dialog closes as OK, closes as
 * cancel, or stays open. The replace-occurrences checkbox appears only when more than one
 * occurrence exists, and its state maps to the ALL or NO replace choice.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Pair;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.refactoring.ui.NameSuggestionsField;
import com.intellij.util.Alarm;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class PhpIntroduceBaseDialog extends DialogWrapper implements PhpIntroduceBaseDisplay {
  /**
   * Debounces validation so that bursts of typing trigger a single check.
   */
  private final Alarm myAlarm = new Alarm();
  protected PhpIntroduceBasePresenter.DisplayHandler myHandler;
  protected NameSuggestionsField myNameField;
  protected NameSuggestionsField.DataChanged myNameChangedListener;
  protected JCheckBox myReplaceOccurrencesCheckBox;
  protected Project myProject;

  public PhpIntroduceBaseDialog(Project project) {
    super(project, false);
    myProject = project;
    myReplaceOccurrencesCheckBox = new JCheckBox();
    // Hidden by default; setData shows it only for multiple occurrences.
    myReplaceOccurrencesCheckBox.setVisible(false);
    myReplaceOccurrencesCheckBox.setFocusable(true);
  }

  /**
   * Builds two grid rows: the label in column 0 and the name field in column 1 on row 1, with the
   * field's weightx of 1 absorbing extra width, then the checkbox on row 2 spanning both columns.
   */
  protected final JComponent createNorthPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbConstraints = new GridBagConstraints();
    gbConstraints.insets = JBUI.insets(4);
    gbConstraints.anchor = GridBagConstraints.WEST;
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.gridwidth = 1;
    gbConstraints.gridheight = 1;
    gbConstraints.weightx = 0;
    gbConstraints.weighty = 0;
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 1;
    JLabel namePrompt = new JLabel(RefactoringBundle.message("name.prompt"));
    namePrompt.setLabelFor(myNameField.getComponent());
    panel.add(namePrompt, gbConstraints);
    gbConstraints.weightx = 1;
    gbConstraints.gridx = 1;
    gbConstraints.gridy = 1;
    panel.add(myNameField.getComponent(), gbConstraints);
    gbConstraints.gridwidth = 2;
    gbConstraints.weightx = 0;
    gbConstraints.weighty = 0;
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 2;
    panel.add(myReplaceOccurrencesCheckBox, gbConstraints);
    return panel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNameField.getFocusableComponent();
  }

  @Override
  protected void dispose() {
    // Removes the same listener instance that init added, so name edits after closing no longer
    // schedule validation.
    myNameField.removeDataChangedListener(myNameChangedListener);
    super.dispose();
  }

  @Override
  protected void init() {
    super.init();
    setTitle(getTitle());

    // Kept in a field so dispose can remove exactly this listener.
    myNameChangedListener = () -> {
      scheduleValidation();
    };

    myNameField.addDataChangedListener(myNameChangedListener);
    // Queues a first validation on the event thread so the OK button reflects the initially
    // suggested name before any edit.
    SwingUtilities.invokeLater(() -> scheduleValidation());
  }

  @Override
  protected void doOKAction() {
    // Validates synchronously, because a scheduled check may not have run yet for the latest edit.
    if (!doValidation()) {
      return;
    }

    // ALLOW closes with OK, BREAK closes as a cancel, and any other result keeps the dialog open.
    switch (myHandler.handleOKAction(this)) {
      case ALLOW:
        super.doOKAction();
        break;
      case BREAK:
        super.doCancelAction();
        break;
      default:
        // hold
        break;
    }
  }

  @Override
  protected abstract String getHelpId();

  protected abstract boolean isReplaceAllOccurrencesByDefault();

  @Override
  public abstract String getTitle();

  protected void scheduleValidation() {
    // Dropping pending requests means three keystrokes within 200 ms produce one validation, run
    // 200 ms after the last keystroke.
    myAlarm.cancelAllRequests();

    // ModalityState.current lets the request run while this modal dialog is showing.
    myAlarm.addRequest(() -> doValidation(), 200, ModalityState.current());
  }

  private boolean doValidation() {
    // first is the validity flag and drives the OK button; second is the message shown as the
    // dialog's error text.
    final Pair<Boolean, @Nls String> validateResult = myHandler.validate(this);
    setOKActionEnabled(validateResult.first);
    setErrorText(validateResult.second);
    return validateResult.first;
  }

  protected void setData(int expressionOccurrences, String @NotNull [] suggestedNames, @NotNull PhpIntroduceBasePresenter.DisplayHandler handler) {
    myNameField = new NameSuggestionsField(suggestedNames, myProject, PhpFileType.INSTANCE);
    myHandler = handler;

    // With one occurrence the checkbox stays hidden and unselected, so getReplaceChoice answers
    // NO; with 3 it shows the count 3 and starts selected or not according to the subclass
    // default.
    if (expressionOccurrences > 1) {
      myReplaceOccurrencesCheckBox.setVisible(true);
      myReplaceOccurrencesCheckBox
        .setText(PhpBundle.message("refactoring.extract.base.dialog.replace.all.occurrences", expressionOccurrences));
      myReplaceOccurrencesCheckBox.setSelected(isReplaceAllOccurrencesByDefault());
    }
  }

  @Override
  public String getName() {
    return myNameField.getEnteredName();
  }

  @Override
  public OccurrencesChooser.BaseReplaceChoice getReplaceChoice() {
    // The dialog only ever yields ALL or NO, never another choice.
    return myReplaceOccurrencesCheckBox.isSelected() ? OccurrencesChooser.ReplaceChoice.ALL : OccurrencesChooser.ReplaceChoice.NO;
  }
}
