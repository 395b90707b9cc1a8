// Stand-in for the platform's GlobalSimpleInspectionTool: a global inspection that looks at the files of a run one by
// one, with no reference graph.
package com.intellij.codeInspection;

import com.intellij.psi.PsiFile;

public abstract class GlobalSimpleInspectionTool extends GlobalInspectionTool {
  /** Called once before the files of a run are checked. */
  public void inspectionStarted(InspectionManager manager, GlobalInspectionContext globalContext,
                                ProblemDescriptionsProcessor problemDescriptionsProcessor) {
  }

  public abstract void checkFile(PsiFile psiFile, InspectionManager manager, ProblemsHolder problemsHolder,
                                 GlobalInspectionContext globalContext, ProblemDescriptionsProcessor problemDescriptionsProcessor);
}
