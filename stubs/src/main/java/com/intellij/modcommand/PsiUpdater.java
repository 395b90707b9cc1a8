// Stand-in for the platform's PSI updater: the ModPsiUpdater a psiUpdate command hands its action, editing the PSI
// in place, then committing the file's document and placing the caret and selection it was asked for.
package com.intellij.modcommand;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.function.Consumer;

final class PsiUpdater implements ModPsiUpdater {
  /** The update running on this thread, if any. */
  static final ThreadLocal<PsiUpdater> RUNNING = new ThreadLocal<>();
  private final PsiFile myFile;
  private int myCaretOffset = -1;
  private TextRange mySelection;

  private PsiUpdater(PsiFile file) {
    myFile = file;
  }

  static void run(Project project, Editor editor, PsiElement context, Consumer<ModPsiUpdater> action) {
    PsiUpdater updater = new PsiUpdater(context.getContainingFile());
    PsiUpdater outer = RUNNING.get();
    RUNNING.set(updater);
    try {
      action.accept(updater);
    }
    catch (Cancelled cancelled) {
      ModCommand.error(cancelled.getMessage()).execute(project, editor);
      return;
    }
    finally {
      RUNNING.set(outer);
    }
    PsiDocumentManager documents = PsiDocumentManager.getInstance(project);
    Document document = documents.getDocument(updater.myFile);
    documents.commitDocument(document);
    if (editor == null) return;
    if (updater.myCaretOffset >= 0) editor.getCaretModel().moveToOffset(updater.myCaretOffset);
    if (updater.mySelection != null) {
      editor.getSelectionModel().setSelection(updater.mySelection.getStartOffset(), updater.mySelection.getEndOffset());
    }
  }

  @Override
  public <E extends PsiElement> E getWritable(E element) {
    return element;
  }

  @Override
  public void moveCaretTo(int offset) {
    myCaretOffset = offset;
  }

  @Override
  public void moveCaretTo(PsiElement element) {
    myCaretOffset = element.getTextRange().getStartOffset();
  }

  @Override
  public int getCaretOffset() {
    return myCaretOffset;
  }

  @Override
  public void select(TextRange range) {
    mySelection = range;
  }

  @Override
  public void select(PsiElement element) {
    mySelection = element.getTextRange();
  }

  @Override
  public void cancel(String errorMessage) {
    throw new Cancelled(errorMessage);
  }

  @Override
  public ModTemplateBuilder templateBuilder() {
    return new ModTemplateBuilder() {
      @Override
      public ModTemplateBuilder field(PsiElement element, String varValue) {
        // Unlike the platform, which starts a live template whose fields are filled in one after
        // another, this only selects the field's element and puts the caret at its end, so each
        // later field replaces the selection and caret of the one before.
        select(element);
        moveCaretTo(element.getTextRange().getEndOffset());
        return this;
      }
    };
  }

  private static final class Cancelled extends RuntimeException {
    Cancelled(String message) {
      super(message, null, false, false);
    }
  }
}
