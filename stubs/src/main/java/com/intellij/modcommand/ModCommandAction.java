// Stand-in for the platform's ModCommandAction: an action that, when offered in a context, computes a ModCommand.
package com.intellij.modcommand;

import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface ModCommandAction extends CommonIntentionAction {
  ModCommandAction[] EMPTY_ARRAY = new ModCommandAction[0];

  /** How the action is offered in the context, or null when it is not offered there. */
  Presentation getPresentation(ActionContext context);

  ModCommand perform(ActionContext context);

  @Override
  default IntentionAction asIntention() {
    ModCommandAction action = this;
    return new IntentionAction() {
      @Override
      public String getText() {
        Presentation presentation = getPresentation(null);
        return presentation != null ? presentation.name() : getFamilyName();
      }

      private Presentation getPresentation(ActionContext context) {
        return context == null ? null : action.getPresentation(context);
      }

      @Override
      public String getFamilyName() {
        return action.getFamilyName();
      }

      @Override
      public boolean isAvailable(Project project, Editor editor, PsiFile file) {
        return action.getPresentation(ActionContext.from(editor, file)) != null;
      }

      @Override
      public void invoke(Project project, Editor editor, PsiFile file) {
        action.perform(ActionContext.from(editor, file)).execute(project, editor);
      }

      @Override
      public boolean startInWriteAction() {
        return false;
      }
    };
  }
}
