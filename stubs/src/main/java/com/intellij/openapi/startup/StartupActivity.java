// Stand-in for the platform's StartupActivity: work the host runs once a project is opened.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
  void runActivity(Project project);

  interface DumbAware extends StartupActivity {
  }

  interface Background extends StartupActivity {
  }
}
