// Stand-in for the platform's ProblemDescriptionsProcessor: receives the problems a global inspection finds on the
// nodes of the reference graph.
package com.intellij.codeInspection;

import com.intellij.codeInspection.reference.RefEntity;

public interface ProblemDescriptionsProcessor {
  void addProblemElement(RefEntity refEntity, CommonProblemDescriptor... commonProblemDescriptors);
}
