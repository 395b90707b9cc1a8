// Stand-in for the platform's UpdateInspectionOptionFix: an action that sets a boolean option of an inspection.
package com.intellij.codeInspection;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.Presentation;

public class UpdateInspectionOptionFix implements ModCommandAction {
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
  public Presentation getPresentation(ActionContext context) {
    return Presentation.of(myMessage);
  }

  @Override
  public ModCommand perform(ActionContext context) {
    // Sets the option on this inspection object itself, while the platform's fix changes it in the
    // file's profile.
    return (project, editor) -> myInspection.getOptionController().setOption(myBindId, myValue);
  }
}
