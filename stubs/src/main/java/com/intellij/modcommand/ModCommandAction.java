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

  /** What the action's preview shows: by default the change it makes to its file. */
  default com.intellij.codeInsight.intention.preview.IntentionPreviewInfo generatePreview(ActionContext context) {
    return com.intellij.codeInsight.intention.preview.IntentionPreviewInfo.DIFF;
  }

  /** This action offered with its presentation changed by the modifier. */
  default ModCommandAction withPresentation(java.util.function.UnaryOperator<Presentation> modifier) {
    ModCommandAction action = this;
    return new ModCommandAction() {
      @Override
      public Presentation getPresentation(ActionContext context) {
        Presentation presentation = action.getPresentation(context);
        return presentation == null ? null : modifier.apply(presentation);
      }

      @Override
      public ModCommand perform(ActionContext context) {
        return action.perform(context);
      }

      @Override
      public String getFamilyName() {
        return action.getFamilyName();
      }
    };
  }

  @Override
  default IntentionAction asIntention() {
    ModCommandAction action = this;
    return new IntentionAction() {
      @Override
      public String getText() {
        // Passing null here means the text is always the family name; the platform shows the
        // presentation's name.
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
