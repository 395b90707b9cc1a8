// Stand-in for the platform's ErrorsConfigurable: the inspections settings page, told which group of inspections to show.
package com.intellij.profile.codeInspection.ui;

public interface ErrorsConfigurable {
  void selectInspectionGroup(String[] groupPath);
}
