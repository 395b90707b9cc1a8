package org.jetbrains.php.performanceTesting;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.ui.playback.commands.AbstractCommand;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.jetbrains.performancePlugin.utils.ActionCallbackProfilerStopper;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodSettings;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * Playback command that extracts a method from the selection of the selected editor, or from what its caret is on, with
 * the settings the extract-method dialog starts with (the dialog is not shown); it fails when nothing was extracted, and
 * does nothing when there is no editor or no PHP file in it.
 */
public class PhpExtractMethodCommand extends AbstractCommand {

  public static final String PREFIX = "%phpExtractMethod";

  public PhpExtractMethodCommand(@NotNull String text, int line) {
    super(text, line);
  }

  @Override
  protected @NotNull Promise<Object> _execute(@NotNull PlaybackContext context) {
    ActionCallback callback = new ActionCallbackProfilerStopper();
    Project project = context.getProject();
    // This runs on the event dispatch thread and the caller waits for it, so any reject happens
    // before setDone below.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
      if (editor != null) {
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile != null) {
          // The file text before extracting. If the text is unchanged afterwards, nothing was
          // extracted, whether the handler failed or refused.
          String text = psiFile.getText();
          new PhpExtractMethodHandler() {
            @Override
            protected PhpExtractMethodSettings getSettings(@NotNull PhpExtractMethodCodeFragment fragment,
                                                           @NotNull Set<PhpPsiElement> inputVariables,
                                                           @NotNull Set<PhpPsiElement> outputVariables) {
              // The settings the dialog would start with are used in place of showing the dialog.
              return createSettings(fragment, inputVariables, outputVariables);
            }
          }.invoke(project, editor, psiFile, false);
          // The message carries the caret offset to show where extraction failed.
          if (text.equals(psiFile.getText())) callback.reject("nothing was extracted at offset " + editor.getCaretModel().getOffset());
        }
      }
    });
    // Without an editor or a PHP file nothing is rejected, so the command simply passes.
    callback.setDone();
    return Promises.toPromise(callback);
  }
}
