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
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * Playback command that extracts a method from the selection of the selected editor, doing nothing when there is no
 * editor or no PHP file in it.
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
    ApplicationManager.getApplication().invokeAndWait(() -> {
      Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
      if (editor != null) {
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile != null) {
          new PhpExtractMethodHandler().invoke(project, editor, psiFile, false);
        }
      }
    });
    callback.setDone();
    return Promises.toPromise(callback);
  }
}
