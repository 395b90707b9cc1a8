// Stand-in for the platform's ModCommandService: turns a mod-command action into a quick fix that runs it on the
// problem's element, and back.
package com.intellij.modcommand;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;

public final class ModCommandService {
  private static final ModCommandService INSTANCE = new ModCommandService();

  public static ModCommandService getInstance() {
    return INSTANCE;
  }

  /** The action as a quick fix that runs it in the context of the problem's element. */
  public LocalQuickFix wrapToQuickFix(ModCommandAction action) {
    return new ActionQuickFix(action);
  }

  /** The action a quick fix made by wrapToQuickFix runs, or null for any other fix. */
  public ModCommandAction unwrap(LocalQuickFix fix) {
    return fix instanceof ActionQuickFix wrapper ? wrapper.myAction : null;
  }

  private static final class ActionQuickFix extends ModCommandQuickFix {
    private final ModCommandAction myAction;

    private ActionQuickFix(ModCommandAction action) {
      myAction = action;
    }

    @Override
    public String getFamilyName() {
      return myAction.getFamilyName();
    }

    @Override
    public String getName() {
      return getFamilyName();
    }

    @Override
    public ModCommand perform(Project project, ProblemDescriptor descriptor) {
      ActionContext context = ActionContext.from(descriptor);
      Presentation presentation = myAction.getPresentation(context);
      return presentation == null ? ModCommand.nop() : myAction.perform(context);
    }
  }
}
