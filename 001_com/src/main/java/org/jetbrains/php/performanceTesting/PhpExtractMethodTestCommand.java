/*
 * Runs a randomized stress check of the PHP extract-method refactoring from a playback script. It
 * takes shuffled PHP files from the project and opens each one in an editor. For each file it
 * records a baseline of warning-level highlights and unused-symbol highlights. It then repeatedly
 * extracts a random extractable fragment found near a random caret, waits for the daemon to
 * re-highlight, compares the result against the baseline and undoes the change. Editor and
 * refactoring work is posted to the event dispatch thread, while _execute blocks on futures and
 * latches between steps, and listener callbacks report failures through one shared ActionCallback.
 */
package org.jetbrains.php.performanceTesting;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.CommandEvent;
import com.intellij.openapi.command.CommandListener;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.ui.playback.commands.AbstractCommand;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.OrderedSet;
import com.jetbrains.performancePlugin.utils.ActionCallbackProfilerStopper;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodBlockCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodExpressionCodeFragment;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodParameterInfo;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodSettings;
import com.jetbrains.php.refactoring.extractMethod.PhpParametersFolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class PhpExtractMethodTestCommand extends AbstractCommand {

  // %phpExtractMethodTest numberOfFiles iterationsNumber randomSeed
  public static final String PREFIX = "%phpExtractMethodTest";
  /**
   * Only highlights at this severity or above count toward the before/after warning comparison,
   * both in the baseline and after each extraction.
   */
  public static final HighlightSeverity MIN_SEVERITY = HighlightSeverity.WARNING;
  /**
   * Seeded with zero unless the command supplies a third argument; the same instance drives file
   * shuffling, caret placement and fragment choice.
   */
  public Random random = new Random(0);

  /**
   * Bumped once per refactoring attempt and read through getCount when the extracted function is
   * named, so later attempts ask for a different "dummy" name.
   */
  private int counter = 0;

  public PhpExtractMethodTestCommand(@NotNull String text, int line) {
    super(text, line);
  }

  @Override
  protected @NotNull Promise<Object> _execute(@NotNull PlaybackContext context) {
    Project project = context.getProject();
    ActionCallback actionCallback = new ActionCallbackProfilerStopper();

    // Arguments follow the prefix and are separated by single spaces. For "%phpExtractMethodTest 5
    // 3 42", params becomes "5 3 42", giving five files, three extractions per file and seed 42.
    String params = this.getText().substring(PREFIX.length()).trim();

    int files = 0, repeat = 0;
    String[] filesAndRepeat = params.split(" ");

    // With fewer than two arguments both counts stay zero, so no file is processed and the
    // callback is simply marked done.
    if (filesAndRepeat.length > 1) {
      files = Integer.parseInt(filesAndRepeat[0]);
      repeat = Integer.parseInt(filesAndRepeat[1]);
    }

    if (filesAndRepeat.length > 2) {
      this.random = new Random(Integer.parseInt(filesAndRepeat[2]));
    }

    try {
      // File-type index access needs a read action; the result is copied into a mutable list so
      // that it can be shuffled.
      List<VirtualFile> phpFiles =
        ReadAction.compute(() -> new ArrayList<>(FileTypeIndex.getFiles(PhpFileType.INSTANCE, GlobalSearchScope.projectScope(project))));

      Collections.shuffle(phpFiles, random);

      int numberOfFiles = Math.min(files, phpFiles.size());
      for (int i = 0; i < numberOfFiles && i < phpFiles.size(); ++i) {
        VirtualFile file = phpFiles.get(i);

        // Opening a file has to happen on the event dispatch thread; the future hands the selected
        // editor back to this thread, which blocks on get until it is set.
        FutureResult<Editor> openFileEditorFuture = new FutureResult<>();
        ApplicationManager.getApplication().invokeLater(() -> {
          FileEditorManager.getInstance(project).openFile(file, true);
          openFileEditorFuture.set(FileEditorManager.getInstance(project).getSelectedTextEditor());
        });

        Editor editor = openFileEditorFuture.get();

        if (editor != null) {
          PsiFile psiFile = ReadAction.compute(() -> PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()));
          if (psiFile == null) {
            actionCallback.reject("PSI file is null");
            continue;
          }

          List<PsiElement> statementsInFile = ReadAction.compute(() -> {
            List<PsiElement> statements = new ArrayList<>();
            psiFile.accept(new PhpRecursiveElementVisitor() {
              @Override
              public void visitPhpElement(PhpPsiElement element) {
                if (element instanceof Statement) {
                  statements.add(element);
                }
                super.visitPhpElement(element);
              }
            });
            return statements;
          });

          // A file without statements is skipped, and the limit is raised by one so another file
          // takes its place. With files = 3 and the second file empty, four files are visited. The
          // i < phpFiles.size() bound still stops the loop when the list runs out.
          if (statementsInFile.isEmpty()) {
            numberOfFiles++;
            continue;
          }
          // Both baselines are taken after a full analysis pass so later counts are compared
          // against a settled state. Each extraction is undone before the next one, so the same
          // baselines serve every iteration.
          int errorsBefore = waitTillAnalysisIsDone(psiFile, editor, project);
          long unusedDeclarationsBefore = ReadAction.compute(() -> countUnusedDeclarations(project, editor));

          // Each iteration's editor work runs on the event dispatch thread while this thread waits
          // on the latch. The latch is released either when no fragment could be found or when the
          // undo of the extraction finishes.
          for (int j = 0; j < repeat; ++j) {
            CountDownLatch refactoringLatch = new CountDownLatch(1);
            ApplicationManager.getApplication().invokeLater(() -> {
              OrderedSet<PhpExtractMethodCodeFragment> textRangesForRefactoring = new OrderedSet<>();
              int numberOfIterations = 0;

              // Caret placement is retried up to 1000 times because a random position may yield no
              // extractable fragment at all.
              do {
                moveCaretToRandomPosition(editor);
                collectTextRanges(psiFile, editor, textRangesForRefactoring);

                numberOfIterations++;
              }
              while (textRangesForRefactoring.isEmpty() && numberOfIterations < 1000);

              // If every attempt failed, this iteration is skipped without extracting anything,
              // and the latch is released so the outer loop moves on.
              if (textRangesForRefactoring.isEmpty()) {
                refactoringLatch.countDown();
                return;
              }

              // Picks one collected fragment uniformly at random and selects its text, so the
              // handler acts on that selection.
              TextRange range = TextRange.create(textRangesForRefactoring.get(random.nextInt(textRangesForRefactoring.size())));
              editor.getSelectionModel().setSelection(range.getStartOffset(), range.getEndOffset());

              System.out.println("Performing PHPExtractMethod: " + file.getPath() + " " + range);

              // Both listeners are subscribed before the handler runs, so neither the
              // re-highlighting nor the undo event is missed. Each one disposes its own connection
              // once it has fired for this file.
              Disposable daemonDisposable = Disposer.newDisposable();
              project.getMessageBus().connect(daemonDisposable).subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, new DaemonCodeAnalyzer.DaemonListener() {
                @Override
                public void daemonFinished(@NotNull Collection<? extends FileEditor> incomingFileEditors) {
                  for (FileEditor fileEditor : incomingFileEditors) {
                    // The daemon reports on other editors too; only a pass that covers the
                    // refactored file is evaluated.
                    if (Objects.equals(fileEditor.getFile(), psiFile.getVirtualFile())) {
                      int errorsAfter = DaemonCodeAnalyzerImpl.getHighlights(editor.getDocument(), MIN_SEVERITY, project).size();
                      long unusedDeclarationsAfter = countUnusedDeclarations(project, editor);

                      // Only a net increase over the baseline fails the run. The callback is
                      // rejected, but the undo is still scheduled so the latch can be released.
                      if (unusedDeclarationsAfter > unusedDeclarationsBefore) {
                        actionCallback.reject("New unused declarations are found after refactoring: " + unusedDeclarationsBefore + " => " + unusedDeclarationsAfter + " (" + file.getPath() + " " + range + ")");
                      }
                      if (errorsAfter > errorsBefore) {
                        actionCallback.reject("New warnings are found after refactoring: " + errorsBefore + " => " + errorsAfter + " (" + file.getPath() + " " + range + ")");
                      }
                      // The undo is posted rather than run inside the listener. Its command name
                      // is expected to contain "Undo Extract", which is what the command listener
                      // below watches for.
                      ApplicationManager.getApplication().invokeLater(() -> UndoManager.getInstance(project).undo(fileEditor));
                      Disposer.dispose(daemonDisposable);
                    }
                  }
                }
              });

              Disposable undoDisposable = Disposer.newDisposable();
              project.getMessageBus().connect(undoDisposable).subscribe(CommandListener.TOPIC, new CommandListener() {
                @Override
                public void commandFinished(@NotNull CommandEvent event) {
                  // Other commands that finish in the meantime are ignored; the command name can
                  // be null, hence the check.
                  if (event.getCommandName() != null && event.getCommandName().contains("Undo Extract")) {
                    // Committing makes the PSI match the reverted text before the next iteration
                    // collects fragments from psiFile.
                    PsiDocumentManager.getInstance(project).commitAllDocuments();
                    refactoringLatch.countDown();
                    Disposer.dispose(undoDisposable);
                  }
                }
              });

              // Runs the extraction on the current selection, using the settings produced by
              // ExtractMethodConfigurator.
              new ExtractMethodConfigurator().invoke(project, editor, psiFile, false);

              counter++;
            });

            refactoringLatch.await();

            // Stops at the first rejection and returns without running the remaining iterations
            // and files.
            if (actionCallback.isRejected()) {
              return Promises.toPromise(actionCallback);
            }
          }
        }
        else {
          actionCallback.reject("Editor is null");
        }
      }

      actionCallback.setDone();
    }
    catch (InterruptedException | ExecutionException e) {
      actionCallback.reject(e.toString());
    }

    return Promises.toPromise(actionCallback);
  }

  /**
   * Counts the highlights on the editor's document whose type is UNUSED_SYMBOL. Callers compare
   * this count before and after an extraction to catch declarations that the refactoring left
   * unreferenced.
   */
  private static long countUnusedDeclarations(Project project, Editor editor) {
    return DaemonCodeAnalyzerImpl.getHighlights(editor.getDocument(), null, project).stream()
      .filter(info -> info.type == HighlightInfoType.UNUSED_SYMBOL).count();
  }

  /**
   * Rejects the callback when more than six extractable fragments are offered at the caret offset:
   * seven fragments fail the check, six pass.
   */
  private static void checkAmountOfSuggestedExtractableCodeFragments(PsiFile psiFile, Editor editor, ActionCallback actionCallback) {
    int startOffset = editor.getCaretModel().getOffset();
    List<PhpExtractMethodCodeFragment> fragments = PhpExtractMethodHandler.collectExtractableCodeFragments(psiFile, startOffset);
    if (fragments.size() > 6) {
      actionCallback.reject("Too many suggested elements in " + psiFile.getVirtualFile().getPath() + " at offset = " + startOffset);
    }
  }

  /**
   * Blocks the calling thread until the daemon reports that error analysis is finished for
   * psiFile, then returns the number of highlights at MIN_SEVERITY or above. The listener is
   * subscribed before restart so the finishing event cannot arrive before it exists, and the
   * restart forces a fresh pass even if the file was already analysed.
   */
  private static int waitTillAnalysisIsDone(PsiFile psiFile, Editor editor, Project project) throws InterruptedException {
    CountDownLatch fileAnalysisLatch = new CountDownLatch(1);
    Disposable fileAnalysisDisposable = Disposer.newDisposable();
    project.getMessageBus().connect(fileAnalysisDisposable).subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, new DaemonCodeAnalyzer.DaemonListener() {
      @Override
      public void daemonFinished(@NotNull Collection<? extends FileEditor> incomingFileEditors) {
        // Passes for other files, or passes that have not finished this file, leave the latch
        // closed.
        if (((DaemonCodeAnalyzerEx)DaemonCodeAnalyzer.getInstance(project)).isErrorAnalyzingFinished(psiFile)) {
          fileAnalysisLatch.countDown();
          Disposer.dispose(fileAnalysisDisposable);
        }
      }
    });

    DaemonCodeAnalyzer.getInstance(project).restart(psiFile);
    fileAnalysisLatch.await();

    return ReadAction.compute(() ->
                                DaemonCodeAnalyzerImpl.getHighlights(editor.getDocument(), MIN_SEVERITY, project).size());
  }

  /**
   * Supplies settings for the extraction: most options come from the handler's createSettings
   * defaults, while the name and duplicate handling are overridden. It is a non-static inner class
   * so it can read the command's counter.
   */
  private class ExtractMethodConfigurator extends PhpExtractMethodHandler {

    @Override
    protected PhpExtractMethodSettings getSettings(@NotNull PhpExtractMethodCodeFragment fragment,
                                                   @NotNull Set<PhpPsiElement> inputVariables,
                                                   @NotNull Set<PhpPsiElement> outputVariables) {
      PhpExtractMethodSettings settings = createSettings(fragment, inputVariables, outputVariables);

      // Wraps the default settings and passes the input and output variable sets through
      // unchanged.
      return new PhpExtractMethodSettings() {
        @Override
        public @NotNull Set<PhpPsiElement> getOutputVariables() {
          return outputVariables;
        }

        @Override
        public @NotNull Set<PhpPsiElement> getInputVariables() {
          return inputVariables;
        }

        @Override
        public boolean isPassOutputByReference() {
          return settings.isPassOutputByReference();
        }

        @Override
        public boolean isReplaceBreakContinueWithReturn() {
          return settings.isReplaceBreakContinueWithReturn();
        }

        @Override
        public boolean generatePhpDoc() {
          return settings.generatePhpDoc();
        }

        @Override
        public @NotNull PhpParametersFolder getParameterFolder() {
          return settings.getParameterFolder();
        }

        @Override
        public @NotNull String getName() {
          // A counter-based name keeps repeated attempts in the same file from all asking for one
          // fixed function name.
          return "dummy" + getCount();
        }

        @Override
        public @NotNull List<PhpExtractMethodParameterInfo> getParameters() {
          return settings.getParameters();
        }

        @Override
        public PhpModifier.@Nullable Access getVisibility() {
          return settings.getVisibility();
        }

        @Override
        public boolean isDeclareStatic() {
          return settings.isDeclareStatic();
        }

        @Override
        public boolean useTrailingCommaInParametersList() {
          return settings.useTrailingCommaInParametersList();
        }

        @Override
        public @NotNull String getFunctionBody() {
          return settings.getFunctionBody();
        }

        @Override
        public boolean processDuplicates() {
          // Duplicate occurrences are not processed, so only the selected fragment is replaced.
          return false;
        }

        @Override
        public @NotNull String getReturnType() {
          return settings.getReturnType();
        }
      };
    }
  }

  private int getCount() {
    return this.counter;
  }

  private void moveCaretToRandomPosition(Editor editor) {
    int line, lineDelta;

    do {
      line = random.nextInt(editor.getDocument().getLineCount());
      lineDelta = editor.getDocument().getLineEndOffset(line) - editor.getDocument().getLineStartOffset(line);
    }
    while (lineDelta == 0);

    int column = random.nextInt(lineDelta);

    LogicalPosition newCaretPosition = new LogicalPosition(line, column);
    editor.getCaretModel().moveToLogicalPosition(newCaretPosition);
  }

  /**
   * Gathers candidate fragments by walking from the leaf at the caret up through its ancestors,
   * stopping at an enclosing function or the file. At each level it adds extractable expressions
   * that have a scope holder before any enclosing class. It also adds every valid block that
   * starts at the current element or one of its previous siblings and ends at the current element
   * or one of its next siblings.
   */
  private static void collectTextRanges(PsiFile psiFile, Editor editor, Set<PhpExtractMethodCodeFragment> textRangesForRefactoring) {
    PsiElement elementAtCaret = psiFile.findElementAt(editor.getCaretModel().getOffset());

    // If no leaf is found at the caret offset, the walk is skipped and nothing is added.
    while (!(elementAtCaret instanceof Function) && !(elementAtCaret instanceof PhpFile) && elementAtCaret != null) {
      List<PhpExpression> expressionList =
        PhpExtractMethodHandler.collectExtractableExpressions(psiFile, elementAtCaret.getTextOffset());

      for (PhpExpression expression : expressionList) {
        // The search starts at the expression itself and stops at a PhpClass, so an expression
        // with no scope holder inside its class is dropped.
        PhpScopeHolder scopeHolder =
          PsiTreeUtil.getParentOfType(expression, PhpScopeHolder.class, false, PhpClass.class);
        if (scopeHolder != null) {
          textRangesForRefactoring.add(
            new PhpExtractMethodExpressionCodeFragment(psiFile, scopeHolder, expression));
        }
      }

      //forward
      PsiElement currElement = elementAtCaret;
      // With two next siblings and one previous sibling at this level, the outer loop runs three
      // times and the inner loop twice per run, so it tries 3 forward and 6 backward ranges. Each
      // forward range equals the inner loop's first try.
      while (currElement != null) {
        PhpExtractMethodBlockCodeFragment fragmentForward =
          PhpExtractMethodHandler.tryToDetectBlockRangeElements(psiFile, elementAtCaret, currElement);

        // validateBlockFragment returning null means the block is acceptable; any other result
        // excludes it.
        if (fragmentForward != null && PhpExtractMethodHandler.validateBlockFragment(fragmentForward) == null) {
          textRangesForRefactoring.add(fragmentForward);
        }

        //backward
        PsiElement currElement2 = elementAtCaret;
        while (currElement2 != null) {
          PhpExtractMethodBlockCodeFragment fragmentBackward =
            PhpExtractMethodHandler.tryToDetectBlockRangeElements(psiFile, currElement2, currElement);

          if (fragmentBackward != null && PhpExtractMethodHandler.validateBlockFragment(fragmentBackward) == null) {
            textRangesForRefactoring.add(fragmentBackward);
          }

          currElement2 = currElement2.getPrevSibling();
        }

        currElement = currElement.getNextSibling();
      }

      // Moving up one level per pass lets larger enclosing constructs contribute fragments as
      // well.
      elementAtCaret = elementAtCaret.getParent();
    }
  }
}
