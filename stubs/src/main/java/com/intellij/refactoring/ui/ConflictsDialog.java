// Stand-in for the platform's ConflictsDialog: a plain Swing question listing a refactoring's conflicts (Continue, Show
// Conflicts, Cancel). Without a screen nobody can answer, so the refactoring is cancelled and the conflicts are logged.
package com.intellij.refactoring.ui;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.ConflictsDialogBase;
import com.intellij.util.containers.MultiMap;

import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;

public class ConflictsDialog implements ConflictsDialogBase {
  private static final Logger LOG = Logger.getInstance(ConflictsDialog.class);
  public static final int SHOW_CONFLICTS_EXIT_CODE = 4;

  private final MultiMap<PsiElement, String> myConflicts;
  private int myExitCode = DialogWrapper.CANCEL_EXIT_CODE;

  public ConflictsDialog(Project project, MultiMap<PsiElement, String> conflicts) {
    myConflicts = conflicts;
  }

  /** The runnable does the refactoring; the platform runs it from the conflicts view, which this host does not show. */
  public ConflictsDialog(Project project, MultiMap<PsiElement, String> conflicts, Runnable doRefactoringRunnable) {
    this(project, conflicts);
  }

  public void show() {
    String message = "Problems detected:\n" + String.join("\n", myConflicts.values()) + "\n\nDo you wish to ignore them and continue?";
    if (GraphicsEnvironment.isHeadless()) {
      LOG.warn(message);
      myExitCode = DialogWrapper.CANCEL_EXIT_CODE;
      return;
    }
    String[] options = {"Continue", "Show Conflicts", "Cancel"};
    int choice = JOptionPane.showOptionDialog(null, message, "Problems Detected", JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.WARNING_MESSAGE, null, options, options[2]);
    myExitCode = choice == 0 ? DialogWrapper.OK_EXIT_CODE : choice == 1 ? SHOW_CONFLICTS_EXIT_CODE : DialogWrapper.CANCEL_EXIT_CODE;
  }

  @Override
  public boolean showAndGet() {
    show();
    return myExitCode == DialogWrapper.OK_EXIT_CODE;
  }

  @Override
  public boolean isShowConflicts() {
    return myExitCode == SHOW_CONFLICTS_EXIT_CODE;
  }

  public int getExitCode() {
    return myExitCode;
  }
}
