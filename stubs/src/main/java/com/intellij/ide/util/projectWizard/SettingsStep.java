// Stand-in for the platform's SettingsStep: the step of the project wizard that shows a generator's settings.
package com.intellij.ide.util.projectWizard;

import javax.swing.JComponent;

public interface SettingsStep {
  void addSettingsComponent(JComponent component);
}
