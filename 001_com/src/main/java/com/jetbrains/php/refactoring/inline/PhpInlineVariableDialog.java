package com.jetbrains.php.refactoring.inline;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.inline.InlineOptionsDialog;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

/**
 * Asks whether every read of a local variable gets its value (and the assignment goes) or only the read the
 * refactoring was invoked on. The choice is kept as the next default.
 */
public class PhpInlineVariableDialog extends InlineOptionsDialog {
  private final Variable myVariable;
  private final int myOccurrencesCount;

  public PhpInlineVariableDialog(Project project, Variable variable, int occurrencesCount) {
    super(project, true, variable);
    myVariable = variable;
    myOccurrencesCount = occurrencesCount;
    // This dialog is opened from a read of the variable, so the "this occurrence only" option is
    // offered.
    myInvokedOnReference = true;
    setTitle(PhpBundle.message("dialog.title.inline.variable"));
    init();
  }

  @Override
  protected String getNameLabelText() {
    // The count is shown exactly as the caller passed it.
    return "Variable $" + myVariable.getName() + " has " + myOccurrencesCount + " occurrence(s)";
  }

  @Override
  protected String getBorderTitle() {
    return "Inline";
  }

  @Override
  protected String getInlineAllText() {
    return "Inline all occurrences and remove the assignment";
  }

  @Override
  protected String getInlineThisText() {
    return "Inline this occurrence only and keep the variable";
  }

  /** Before the dialog is filled: the choice made last time; after: the user's choice. */
  @Override
  protected boolean isInlineThis() {
    return myRbInlineThisOnly != null ? isInlineThisOnly() : PhpRefactoringSettings.getInstance().INLINE_LOCAL_THIS;
  }

  @Override
  protected void doAction() {
    // The choice is saved on confirmation, before closing, so the next inline dialog preselects
    // the same option.
    PhpRefactoringSettings.getInstance().INLINE_LOCAL_THIS = isInlineThisOnly();
    close(OK_EXIT_CODE);
  }

  @Override
  protected String getHelpId() {
    return PhpInlineVariableHandler.REFACTORING_HELP_ID;
  }
}
