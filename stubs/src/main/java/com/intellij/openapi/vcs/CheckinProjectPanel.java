// Stand-in for the platform's CheckinProjectPanel: the commit the user is preparing, as a check-in handler sees it.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;

public interface CheckinProjectPanel {
  Project getProject();
}
