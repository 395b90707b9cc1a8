// Stand-in for the platform's VcsSelectionProvider extension: the selection a language offers for "show history for
// selection" from an action's context, or null.
package com.intellij.vcsUtil;

import com.intellij.openapi.actionSystem.DataContext;

public interface VcsSelectionProvider {
  VcsSelection getSelection(DataContext context);
}
