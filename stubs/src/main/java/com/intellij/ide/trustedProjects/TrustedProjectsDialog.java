// Stand-in for the platform's TrustedProjectsDialog: asks the user (a Swing yes/no dialog) whether to trust an
// untrusted project; the answer is kept for the project while it is open. Without a screen no one can answer: untrusted.
package com.intellij.ide.trustedProjects;

import com.intellij.openapi.project.Project;

import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;

public final class TrustedProjectsDialog {
  private TrustedProjectsDialog() {
  }

  /** Whether the project is trusted, asking the user if it is not yet. */
  public static boolean confirmLoadingUntrustedProject(Project project, String title, String message, String trustButtonText,
                                                       String distrustButtonText) {
    if (TrustedProjects.isProjectTrusted(project)) return true;
    if (GraphicsEnvironment.isHeadless()) return false;
    Object[] options = {trustButtonText, distrustButtonText};
    boolean trusted = JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
                                                   options, options[1]) == 0;
    if (trusted) project.putUserData(TrustedProjects.TRUSTED, true);
    return trusted;
  }
}
