/*
 * Helpers shared by playback commands that run refactoring performance tests on PHP files. They
 * collect the project's PHP files, open one in an editor, count its highlights at warning level or
 * above, wait for the file's error analysis to finish, and undo edits on it. Index and highlight
 * reads run in read actions. Editor work is sent to the UI thread through invokeLater or
 * invokeAndWait. InputArgs parses the space-separated text of a command.
 */
package org.jetbrains.php.performanceTesting;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.impl.UndoManagerImpl;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.ui.playback.commands.AbstractCommand;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.concurrency.FutureResult;
import com.jetbrains.performancePlugin.utils.ActionCallbackProfilerStopper;
import com.jetbrains.php.lang.PhpFileType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractRefactoringTestCommand extends AbstractCommand {
  protected ActionCallback profilerStopper = new ActionCallbackProfilerStopper();
  protected Random random;
  /**
   * Upper bound on the wait in waitTillAnalysisIsDone; when it runs out, the method only logs and
   * returns.
   */
  private static final int SECONDS_TO_WAIT_ANALYSE = 60;
  private static final Logger LOG = Logger.getInstance(AbstractRefactoringTestCommand.class);
  /**
   * Highlights below this severity are not counted by countProjectErrors.
   */
  public static final HighlightSeverity MIN_SEVERITY = HighlightSeverity.WARNING;

  public AbstractRefactoringTestCommand(@NotNull String text, int line) {
    super(text, line);
  }

  /**
   * Copies the index result into a new list inside a read action. Project scope limits the result
   * to project content, so library PHP files are left out.
   */
  protected List<VirtualFile> getPhpFiles(@NotNull PlaybackContext context) {
    return ReadAction.compute(() -> new ArrayList<>(FileTypeIndex.getFiles(PhpFileType.INSTANCE,
                                                                            GlobalSearchScope
                                                                              .projectScope(context.getProject()))));
  }

  /**
   * Queues the open on the UI thread and blocks the caller until that runnable fills the future,
   * so the caller must not itself be the UI thread. It returns whatever text editor is selected
   * after opening, or null if the wait is interrupted or fails.
   */
  protected Editor getEditor(Project project, VirtualFile file) {
    FutureResult<Editor> openFileEditorFuture = new FutureResult<>();
    ApplicationManager.getApplication().invokeLater(() -> {
      FileEditorManager.getInstance(project).openFile(file, true);
      openFileEditorFuture.set(FileEditorManager.getInstance(project).getSelectedTextEditor());
    });
    try {
      return openFileEditorFuture.get();
    }
    catch (InterruptedException | ExecutionException e) {
      LOG.error(e);
    }
    return null;
  }

  /**
   * Reads the highlights already stored for this one document at WARNING or above, so the count
   * reflects only the analysis that has run so far.
   */
  protected int countProjectErrors(Editor editor, Project project) {
    return ReadAction.compute(() -> DaemonCodeAnalyzerImpl.getHighlights(editor.getDocument(), MIN_SEVERITY, project).size());
  }

  /**
   * Undoes one step in each editor open on the file. The static flag suppresses the undo
   * confirmation dialog while this runs.
   */
  protected static void rollBackChanges(@NotNull Project project, @NotNull PsiFile psiFile) {
    List<FileEditor> editors = WriteAction.computeAndWait(
      () -> FileEditorManager.getInstance(project).getEditorList(psiFile.getVirtualFile()));
    // Saved so the global flag can be set back to its earlier value after the loop.
    boolean defaultNeverAskUser = UndoManagerImpl.ourNeverAskUser;
    UndoManagerImpl.ourNeverAskUser = true;
    for (FileEditor editor : editors) {
      if (Objects.equals(editor.getFile(), psiFile.getVirtualFile())) {
        ApplicationManager.getApplication().invokeAndWait(
          () -> UndoManager.getInstance(project).undo(editor)
        );
      }
    }
    UndoManagerImpl.ourNeverAskUser = defaultNeverAskUser;
  }

  protected void waitTillAnalysisIsDone(PsiFile psiFile, Project project) {
    CountDownLatch fileAnalysisLatch = new CountDownLatch(1);
    Disposable fileAnalysisDisposable = Disposer.newDisposable();
    // The connection is bound to the disposable, so disposing it removes the listener.
    project.getMessageBus().connect(fileAnalysisDisposable).subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC,
                                                                      new DaemonCodeAnalyzer.DaemonListener() {
                                                                        @Override
                                                                        public void daemonFinished(@NotNull
                                                                                                   Collection<? extends FileEditor> incomingFileEditors) {
                                                                          // daemonFinished can fire for other editors or
                                                                          // unfinished passes, so the latch opens only once
                                                                          // this file's error analysis is complete.
                                                                          if (((DaemonCodeAnalyzerEx)
                                                                            DaemonCodeAnalyzer.getInstance(
                                                                              project)).isErrorAnalyzingFinished(psiFile)) {
                                                                            fileAnalysisLatch.countDown();
                                                                            // Disconnects inside the callback so the listener
                                                                            // stops after its first success.
                                                                            Disposer.dispose(fileAnalysisDisposable);
                                                                          }
                                                                        }
                                                                      });
    try {
      // A timeout is only logged, and the caller goes on as if analysis had ended.
      if (!fileAnalysisLatch.await(SECONDS_TO_WAIT_ANALYSE, TimeUnit.SECONDS)) {
        LOG.info("Await timeout occurred in file " + psiFile.getVirtualFile().getPath());
      }
    }
    catch (InterruptedException e) {
      // Rethrows as an unchecked exception that carries only the message.
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Parses text of the form "files entries [seed]". For example, "10 5 42" gives 10 files, 5
   * entries and seed 42. With a single token both counts stay 0, and without a third token the
   * seed stays 0.
   */
  static class InputArgs {
    public int numFilesToWalk;
    public int numEntriesToWalk;
    public int randomSeed;

    InputArgs(String rawInput) {
      // Splits on single spaces, and any non-numeric token makes parseInt throw
      // NumberFormatException.
      String[] filesAndRepeat = rawInput.split(" ");
      if (filesAndRepeat.length > 1) {
        numFilesToWalk = Integer.parseInt(filesAndRepeat[0]);
        numEntriesToWalk = Integer.parseInt(filesAndRepeat[1]);
      }

      if (filesAndRepeat.length > 2) {
        randomSeed = Integer.parseInt(filesAndRepeat[2]);
      }
    }

    public int getNumFilesToWalk() {
      return numFilesToWalk;
    }

    public int getNumEntriesToWalk() {
      return numEntriesToWalk;
    }

    public int getRandomSeed() {
      return randomSeed;
    }
  }
}
