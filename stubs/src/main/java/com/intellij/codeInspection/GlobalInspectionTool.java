// Stand-in for the platform's GlobalInspectionTool: an inspection that runs over a whole scope with its reference
// graph, then may ask for searches outside the scope until it has its answer.
package com.intellij.codeInspection;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.ex.JobDescriptor;

public abstract class GlobalInspectionTool extends InspectionProfileEntry {
  /**
   * Empty here; the platform's reports checkElement's results for each graph node.
   */
  public void runInspection(AnalysisScope scope, InspectionManager manager, GlobalInspectionContext globalContext,
                            ProblemDescriptionsProcessor problemDescriptionsProcessor) {
  }

  /** Returns true when it queued more searches, so the run asks again once they are done. */
  public boolean queryExternalUsagesRequests(InspectionManager manager, GlobalInspectionContext globalContext,
                                             ProblemDescriptionsProcessor problemsProcessor) {
    return false;
  }

  public JobDescriptor[] getAdditionalJobs(GlobalInspectionContext context) {
    return null;
  }

  /** The tool that reports the same problems file by file in the editor, or null. */
  public LocalInspectionTool getSharedLocalInspectionTool() {
    return null;
  }
}
