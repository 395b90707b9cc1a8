package com.jetbrains.php.refactoring.introduce.introduceParameter;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableDialog;

import org.jetbrains.annotations.NotNull;

/** The Introduce Parameter dialog: the introduce variable dialog, for the new parameter's name. */
public class PhpIntroduceParameterDialog extends PhpIntroduceVariableDialog {
  public PhpIntroduceParameterDialog(Project project) {
    super(project);
  }

  @Override
  protected String getHelpId() {
    // Only the help topic and the title differ. The embed choice and the default of replacing a
    // single occurrence come from the variable dialog.
    return "refactoring.introduceParameter";
  }

  @Override
  public @NotNull String getTitle() {
    return "Introduce Parameter";
  }
}
