// Stand-in for the Deployment plug-in's AuthHelper: no credential prompt here (sign-in is not rebuilt); a server's URL carries its
// credentials, so they count as given.
package com.jetbrains.plugins.webDeployment.ui.auth;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import javax.swing.JComponent;

public final class AuthHelper {
  private AuthHelper() {
  }

  public static boolean ensureAuthSpecified(Project project, Deployable deployable, JComponent parent) {
    return deployable != null;
  }
}
