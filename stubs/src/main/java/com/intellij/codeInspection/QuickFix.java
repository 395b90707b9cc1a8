// Stand-in for the platform's QuickFix: a named change that mends a reported problem.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

public interface QuickFix<D extends CommonProblemDescriptor> extends com.intellij.openapi.application.WriteActionAware {
  QuickFix<?>[] EMPTY_ARRAY = new QuickFix[0];

  /** The name of the kind of change, shared by the fixes that do the same. */
  String getFamilyName();

  /** The name this fix is offered under. */
  default String getName() {
    return getFamilyName();
  }

  void applyFix(Project project, D descriptor);
}
