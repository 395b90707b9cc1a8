// Stand-in for the platform's NamedScopesHolder: the scopes a user named for a project. The host has no scope
// settings, so no name finds one.
package com.intellij.psi.search.scope.packageSet;

import com.intellij.openapi.project.Project;

public abstract class NamedScopesHolder {
  public static NamedScope getScope(Project project, String scopeName) {
    return null;
  }
}
