// Stand-in for the platform's ModCommand: a change an action computes, carried out later on a project and (when one
// is open) an editor; PSI updates run on the file's PSI itself here.
package com.intellij.modcommand;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

@FunctionalInterface
public interface ModCommand {
  Logger LOG = Logger.getInstance(ModCommand.class);

  /** Carries out the change; editor is null when no editor shows the file. */
  void execute(Project project, Editor editor);

  default ModCommand andThen(ModCommand next) {
    return (project, editor) -> {
      execute(project, editor);
      next.execute(project, editor);
    };
  }

  static ModCommand nop() {
    return (project, editor) -> {
    };
  }

  /**
   * The platform computes the change when the command is made: one made while another update runs (by a fix that
   * drops the command it gets) is carried out at once, as part of that update.
   */
  static <E extends PsiElement> ModCommand psiUpdate(E element, BiConsumer<E, ModPsiUpdater> action) {
    // Only logs the message here, where the platform shows it to the user.
    ModCommand command = (project, editor) -> PsiUpdater.run(project, editor, element, updater -> action.accept(updater.getWritable(element), updater));
    if (PsiUpdater.RUNNING.get() == null) return command;
    command.execute(element.getProject(), null);
    return nop();
  }

  static <E extends PsiElement> ModCommand psiUpdate(E element, Consumer<E> action) {
    return psiUpdate(element, (e, updater) -> action.accept(e));
  }

  static ModCommand psiUpdate(ActionContext context, Consumer<ModPsiUpdater> action) {
    return (project, editor) -> PsiUpdater.run(project, editor, context.file(), action);
  }

  /** Shows an informational message. */
  static ModCommand info(String message) {
    return (project, editor) -> LOG.info(message);
  }

  /** Reports that the action could not be done. */
  static ModCommand error(String message) {
    // Only logs a warning here, where the platform shows the message to the user.
    return (project, editor) -> LOG.warn(message);
  }

  static ModCommand moveTo(PsiElement element) {
    return (project, editor) -> {
      if (editor != null) editor.getCaretModel().moveToOffset(element.getTextRange().getStartOffset());
    };
  }

  /** Selects the elements' ranges in the editor (there is no highlighting layer here). */
  static ModCommand highlight(TextAttributesKey attributes, PsiElement... elements) {
    return (project, editor) -> {
      if (editor != null && elements.length > 0) {
        editor.getSelectionModel().setSelection(elements[0].getTextRange().getStartOffset(),
                                                elements[elements.length - 1].getTextRange().getEndOffset());
      }
    };
  }

  static ModCommand copyToClipboard(String content) {
    return (project, editor) -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(content), null);
  }
}
