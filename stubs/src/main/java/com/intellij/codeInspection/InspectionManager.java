// Stand-in for the platform's InspectionManager: the project's factory of problem descriptors.
package com.intellij.codeInspection;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

@Service(Service.Level.PROJECT)
public final class InspectionManager {
  private final Project myProject;

  public InspectionManager(Project project) {
    myProject = project;
  }

  public static InspectionManager getInstance(Project project) {
    return project.getService(InspectionManager.class);
  }

  public Project getProject() {
    return myProject;
  }

  public ProblemDescriptor createProblemDescriptor(PsiElement element, String descriptionTemplate, boolean onTheFly,
                                                   LocalQuickFix[] fixes, ProblemHighlightType highlightType) {
    // Tooltips are always on here, since true is passed for showTooltip, whereas the platform
    // turns them off for INFORMATION problems. The same holds for the two overloads below.
    return new ProblemDescriptorBase(element, element, descriptionTemplate, fixes, highlightType, false, null, true, onTheFly);
  }

  public ProblemDescriptor createProblemDescriptor(PsiElement startElement, PsiElement endElement, String descriptionTemplate,
                                                   ProblemHighlightType highlightType, boolean onTheFly, LocalQuickFix... fixes) {
    return new ProblemDescriptorBase(startElement, endElement, descriptionTemplate, fixes, highlightType, false, null, true, onTheFly);
  }

  public ProblemDescriptor createProblemDescriptor(PsiElement element, TextRange rangeInElement, String descriptionTemplate,
                                                   ProblemHighlightType highlightType, boolean onTheFly, LocalQuickFix... fixes) {
    return new ProblemDescriptorBase(element, element, descriptionTemplate, fixes, highlightType, false, rangeInElement, true, onTheFly);
  }
}
