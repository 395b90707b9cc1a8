// Stand-in for the platform's RefactoringDialog: the dialog a refactoring asks its options in; OK runs doAction, which
// hands the refactoring's processor to invokeRefactoring.
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.refactoring.BaseRefactoringProcessor;

import javax.swing.AbstractAction;
import javax.swing.Action;
import java.awt.event.ActionEvent;

public abstract class RefactoringDialog extends DialogWrapper {
  protected final Project myProject;
  private final Action myRefactorAction = new AbstractAction("Refactor") {
    @Override
    public void actionPerformed(ActionEvent e) {
      doOKAction();
    }
  };

  protected RefactoringDialog(Project project, boolean canBeParent) {
    super(project, canBeParent);
    myProject = project;
  }

  /** The check box to open the changed files in editors is not offered by this host. */
  protected RefactoringDialog(Project project, boolean canBeParent, boolean addOpenInEditorCheckbox) {
    this(project, canBeParent);
  }

  /** Runs the refactoring with the options the dialog holds. */
  protected abstract void doAction();

  @Override
  protected void doOKAction() {
    doRefactorAction();
  }

  /** What the Refactor button (OK) does: runs doAction. */
  protected void doRefactorAction() {
    doAction();
  }

  /** The text of the button that runs the refactoring. */
  protected void setRefactorButtonText(String text) {
    myRefactorAction.putValue(Action.NAME, text);
  }

  /** Closes the dialog as with OK (when doAction has not run a refactoring that closes it). */
  protected void closeOKAction() {
    close(OK_EXIT_CODE);
  }

  /** Closes the dialog and runs the processor. */
  protected void invokeRefactoring(BaseRefactoringProcessor processor) {
    // Closes before the processor runs, whatever it then finds; the platform closes only once the
    // processor's preparation has succeeded and keeps the dialog open otherwise.
    close(OK_EXIT_CODE);
    processor.setPreviewUsages(isPreviewUsages());
    processor.run();
  }

  private boolean myPreviewResults;

  /** Whether the usages are to be previewed before the refactoring changes them (as the dialog set it). */
  public boolean isPreviewUsages() {
    return myPreviewResults;
  }

  protected void setPreviewResults(boolean previewResults) {
    myPreviewResults = previewResults;
  }

  /** Whether the dialog offers a button to preview the usages. */
  protected boolean hasPreviewButton() {
    return true;
  }

  /** The action that runs the refactoring (what OK does). */
  protected Action getRefactorAction() {
    return myRefactorAction;
  }

  public Project getProject() {
    return myProject;
  }

  /** Whether the changed files are to be opened in editors (this host offers no such check box: no). */
  public boolean isOpenInEditor() {
    return false;
  }

  /** The refactoring's id for the statistics of its use; null: none. */
  protected String getRefactoringId() {
    return null;
  }
}
