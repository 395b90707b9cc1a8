// Stand-in for the platform's TrustedProjects: whether the user trusts a project enough to run its tools and scripts.
// The stand-in launcher asks no one when it opens a folder, so a project is trusted only once the user confirmed it
// (see TrustedProjectsDialog); nothing is remembered between runs.
package com.intellij.ide.trustedProjects;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

public final class TrustedProjects {
  static final Key<Boolean> TRUSTED = Key.create("TrustedProjects.trusted");

  private TrustedProjects() {
  }

  public static boolean isProjectTrusted(Project project) {
    return Boolean.TRUE.equals(project.getUserData(TRUSTED));
  }

  /** Records the user's answer for the project while it is open (a command the user runs on a folder trusts it). */
  public static void setProjectTrusted(Project project, boolean trusted) {
    project.putUserData(TRUSTED, trusted);
  }
}
