// Stand-in for the platform's EditInspectionToolsSettingsAction: the settings of one inspection of a profile, here a
// plain modal dialog with the inspection on or off; OK sets it in the profile. editSettings shows the inspections of the
// group the caller selects in the same way, each on or off. Without a screen nothing is shown.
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

  /** The profile's inspections of the group the action selects (all where it selects none), each on or off; OK sets them. */
  public static boolean editSettings(Project project, InspectionProfileImpl profile,
                                     java.util.function.Consumer<? super com.intellij.profile.codeInspection.ui.ErrorsConfigurable> configurableAction) {
    String[][] group = new String[1][];
    com.intellij.profile.codeInspection.ui.ErrorsConfigurable configurable = groupPath -> group[0] = groupPath;
    configurableAction.accept(configurable);
    if (GraphicsEnvironment.isHeadless()) return false;
    javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.GridLayout(0, 1));
    java.util.Map<Tools, JCheckBox> boxes = new java.util.LinkedHashMap<>();
    for (Tools tools : profile.getAllTools()) {
      String[] path = tools.getTool().getTool().getGroupPath();
      if (group[0] != null && (path == null || !java.util.Arrays.asList(path).equals(java.util.Arrays.asList(group[0])))) continue;
      JCheckBox box = new JCheckBox(tools.getTool().getDisplayName(), tools.isEnabled());
      boxes.put(tools, box);
      panel.add(box);
    }
    if (JOptionPane.showConfirmDialog(null, panel, "Inspections", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        != JOptionPane.OK_OPTION) {
      return false;
    }
    boxes.forEach((tools, box) -> tools.setEnabled(box.isSelected()));
    return true;
  }
}
