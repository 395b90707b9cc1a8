// Stand-in for the platform's SettingsStep: the step of the project wizard that shows a generator's settings.
package com.intellij.ide.util.projectWizard;

import javax.swing.JComponent;

public interface SettingsStep {
  WizardContext getContext();

  void addSettingsComponent(JComponent component);

  void addSettingsField(String label, JComponent field);

  void addExpertPanel(JComponent panel);

  void addExpertField(String label, JComponent field);
}
