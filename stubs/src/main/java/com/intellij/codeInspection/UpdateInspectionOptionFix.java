// Stand-in for the platform's UpdateInspectionOptionFix: a quick fix that sets a boolean option of an inspection.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

public class UpdateInspectionOptionFix implements LocalQuickFix {
  private final InspectionProfileEntry myInspection;
  private final String myBindId;
  private final String myMessage;
  private final boolean myValue;

  public UpdateInspectionOptionFix(InspectionProfileEntry inspection, String bindId, String message, boolean value) {
    myInspection = inspection;
    myBindId = bindId;
    myMessage = message;
    myValue = value;
  }

  @Override
  public String getFamilyName() {
    return myMessage;
  }

  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    myInspection.getOptionController().setOption(myBindId, myValue);
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
