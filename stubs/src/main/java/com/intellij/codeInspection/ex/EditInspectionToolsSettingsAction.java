// Stand-in for the platform's EditInspectionToolsSettingsAction: the settings of one inspection of a profile, here a
// plain modal dialog with the inspection on or off; OK sets it in the profile. Without a screen nothing is shown.
package com.intellij.codeInspection.ex;

import com.intellij.openapi.project.Project;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;

public final class EditInspectionToolsSettingsAction {
  private EditInspectionToolsSettingsAction() {
  }

  public static boolean editToolSettings(Project project, InspectionProfileImpl profile, String selectedToolShortName) {
    Tools tools = profile.getTools(selectedToolShortName, project);
    if (tools == null || GraphicsEnvironment.isHeadless()) return false;
    JCheckBox enabled = new JCheckBox(tools.getTool().getDisplayName(), tools.isEnabled());
    if (JOptionPane.showConfirmDialog(null, enabled, "Inspections", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        != JOptionPane.OK_OPTION) {
      return false;
    }
    profile.setToolEnabled(selectedToolShortName, enabled.isSelected());
    return true;
  }
}
