package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDialog;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** The Introduce Variable dialog: the variable's name, whether all occurrences are replaced, and for a part of a string
 * whether the variable is embedded in it. */
public class PhpIntroduceVariableDialog extends PhpIntroduceBaseDialog implements PhpIntroduceVariableSettings {
  private final JCheckBox myEmbedCheckBox = new JCheckBox("Embed variable in string");

  public PhpIntroduceVariableDialog(Project project) {
    super(project);
  }

  /** Fills the dialog; the embed choice is offered only where the selection is part of a string. */
  public void setData(int occurrencesCount,
                      String @NotNull [] suggestedNames,
                      @NotNull PhpIntroduceBasePresenter.DisplayHandler<PhpIntroduceVariableDialog> handler,
                      boolean allowEmbedVariable) {
    super.setData(occurrencesCount, suggestedNames, handler);
    // The embed choice is hidden where it does not apply, and starts checked where it does.
    myEmbedCheckBox.setVisible(allowEmbedVariable);
    myEmbedCheckBox.setSelected(allowEmbedVariable);
    // init() builds the content, so it runs after the checkbox state is set.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return myEmbedCheckBox;
  }

  @Override
  public boolean isEmbedVariable() {
    // A hidden checkbox never counts, even if it is selected.
    return myEmbedCheckBox.isVisible() && myEmbedCheckBox.isSelected();
  }

  @Override
  protected String getHelpId() {
    return "refactoring.introduceVariable";
  }

  @Override
  protected boolean isReplaceAllOccurrencesByDefault() {
    // By default only the selected occurrence is replaced.
    return false;
  }

  @Override
  public @NotNull String getTitle() {
    return "Introduce Variable";
  }
}
