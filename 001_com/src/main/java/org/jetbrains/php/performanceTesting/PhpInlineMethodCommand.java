/*
 * Performs an inline-function refactoring at the caret of the currently selected editor, as one
 * playback command. Inside invokeAndWait it searches upward from the element at the caret offset
 * for an enclosing FunctionReference and passes it to PhpInlineUtil.doInline. If there is no
 * selected editor or no enclosing reference, nothing is changed.
 */
package org.jetbrains.php.performanceTesting;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.performancePlugin.utils.ActionCallbackProfilerStopper;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.php.performanceTesting.util.PhpInlineUtil;

public class PhpInlineMethodCommand extends AbstractRefactoringTestCommand {

  public static final String PREFIX = "%phpInlineMethod";

  public PhpInlineMethodCommand(@NotNull String text, int line) {
    super(text, line);
  }

  @Override
  protected @NotNull Promise<Object> _execute(@NotNull PlaybackContext context) {
    ActionCallback callback = new ActionCallbackProfilerStopper();
    Project project = context.getProject();
    // invokeAndWait blocks until the lambda finishes, so the callback below is completed only
    // after any inlining is done.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
      if (editor != null) {
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        // Starts from the leaf at the caret offset and looks upward for an enclosing
        // FunctionReference, so a caret anywhere inside a call can select it.
        final FunctionReference ref =
          PhpPsiUtil.getParentOfClass(PsiUtilCore.getElementAtOffset(psiFile, editor.getCaretModel().getOffset()),
                                      FunctionReference.class);
        if (ref != null) {
          PhpInlineUtil.doInline(ref, project);
        }
      }
    });
    // The callback is completed even when nothing was inlined, so this command never reports a
    // failure through the promise.
    callback.setDone();
    return Promises.toPromise(callback);
  }
}
