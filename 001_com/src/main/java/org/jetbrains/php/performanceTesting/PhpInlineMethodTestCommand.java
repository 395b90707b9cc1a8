/*
 * Stress-tests PHP function inlining over a seeded random sample of project PHP files. For each
 * file it collects the text ranges of calls that resolve to a Function passing
 * PhpInlineFunctionHandler.validate and for which the editor's inline handler is the PHP function
 * handler. For a shuffled subset of those calls it counts project errors, inlines the call, counts
 * again, and rolls the file back. If the count grows, the shared profilerStopper is rejected. The
 * random field set in _execute is reused in doTestAction, so one seed fixes both the file order
 * and the call order.
 */
package org.jetbrains.php.performanceTesting;

import com.intellij.lang.refactoring.InlineActionHandler;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.performancePlugin.utils.EditorUtils;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.inline.function.PhpInlineFunctionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.php.performanceTesting.util.PhpInlineUtil;

public final class PhpInlineMethodTestCommand extends AbstractRefactoringTestCommand {
  private static final Logger LOG = Logger.getInstance(PhpInlineMethodTestCommand.class);

  final static String PREFIX = "%phpInlineMethodTest";


  PhpInlineMethodTestCommand(@NotNull String text, final int line) {
    super(text, line);
  }

  @Override
  protected @NotNull Promise<Object> _execute(@NotNull PlaybackContext context) {
    Project project = context.getProject();
    InputArgs commandParams = new InputArgs(getText().substring(PREFIX.length()).trim());
    List<VirtualFile> data = getPhpFiles(context);
    // The requested file count is capped by the number of PHP files found.
    int numberOfFiles = Math.min(commandParams.getNumFilesToWalk(), data.size());
    this.random = new Random(commandParams.getRandomSeed());
    Collections.shuffle(data, random);
    // numberOfFiles can grow when files are skipped, so the loop is also bounded by data.size().
    // Example: 3 files requested, and file 0 has no candidates; numberOfFiles becomes 4, so files
    // 0 to 3 are visited.
    for (int fileCounter = 0; fileCounter < numberOfFiles && fileCounter < data.size(); ++fileCounter) {
      try {
        VirtualFile vf = data.get(fileCounter);
        Editor editor = getEditor(project, vf);
        PsiFile file = ReadAction.compute(() -> PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()));
        boolean isInlined = doTestAction(project, editor, file, commandParams.getNumEntriesToWalk());
        if (!isInlined) {
          // test function ignored, couldn't find inlineable functions
          ++numberOfFiles;
        }
      }
      catch (RuntimeException e) {
        // Progress is logged only when the failure happens before the last planned file. The
        // exception is then rethrown wrapped, which ends the whole command.
        if (fileCounter < numberOfFiles - 1) {
          LOG.error("Were proceeded " + fileCounter + " files instead of " +
                    numberOfFiles + ", was given " + commandParams.getNumFilesToWalk() + ", in file " + data.get(fileCounter).getPath());
        }
        throw new RuntimeException("PhpInlineMethodTestCommand exception occurred", e);
      }
    }
    profilerStopper.setDone();
    return Promises.toPromise(profilerStopper);
  }

  private boolean doTestAction(Project project,
                               Editor editor,
                               PsiFile file,
                               int times) {
    // Both predicates must accept a reference for its range to be collected.
    List<TextRange> ranges = getFunctionRanges(
      file,
      reference -> {
        // validity check
        final PsiElement functionDeclaration = DumbService.getInstance(project).runReadActionInSmartMode(() -> reference.resolve());
        if (functionDeclaration != null) {
          return ReadAction.compute(() -> {
            try {
              // A validation failure is logged, and the call is excluded rather than failing the
              // test.
              PhpInlineFunctionHandler.validate(project, (Function)functionDeclaration);
            }
            catch (PhpRefactoringErrorException ex) {
              LOG.info("Function " + reference.getText() + "isn't inlinable due to " + ex.getMessage());
              return false;
            }
            return true;
          });
        }
        return false;
      },
      reference -> ReadAction.compute(() -> {
        // The caret is moved onto the call so the editor context reports it as the PSI element.
        // This changes the caret position while the file is being walked.
        editor.getCaretModel().moveToOffset(reference.getTextOffset());
        editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
        PsiElement elementAt = CommonDataKeys.PSI_ELEMENT.getData(EditorUtils.createEditorContext(editor));
        // Only the first handler that can inline the element decides the result. The call is kept
        // only if that handler is the PHP function handler.
        for (InlineActionHandler handler : InlineActionHandler.EP_NAME.getExtensionList()) {
          if (handler.canInlineElementInEditor(elementAt, editor)) {
            return handler instanceof PhpInlineFunctionHandler;
          }
        }
        return false;
      })
    );
    // Returning false makes the caller treat the file as skipped and extend the file count.
    if (ranges.isEmpty()) {
      LOG.info("No functions to inline in " + file.getVirtualFile().getPath());
      return false;
    }
    Collections.shuffle(ranges, random);
    for (int i = 0; i < times && i < ranges.size(); ++i) {
      waitTillAnalysisIsDone(file, project);
      int beforeErrors = countProjectErrors(editor, project);
      // Offsets are stored rather than PSI elements because each inline and rollback changes the
      // tree. The call is found again as the FunctionReference that starts at the stored offset.
      TextRange reference = ranges.get(i);
      FunctionReference reparsedRef = ReadAction.compute(() -> PsiTreeUtil.findElementOfClassAtOffset(
        file,
        reference.getStartOffset(),
        FunctionReference.class,
        true
      ));
      LOG.debug("File before inline\n" + file.getText());
      PhpInlineUtil.doInline(reparsedRef, project);
      LOG.debug("File after inline\n" + file.getText());
      waitTillAnalysisIsDone(file, project);
      int afterErrors = countProjectErrors(editor, project);
      // Rolling back before the next iteration restores the original text, so the remaining stored
      // offsets still point at their calls.
      rollBackChanges(project, file);
      // The message is built lazily, inside a read action, only when the assertion fails.
      doAssert(beforeErrors, afterErrors, () -> ReadAction.compute(() -> "Error on function " + reparsedRef.getElement().getText() + "\n" +
                                                                         "File " + file.getVirtualFile()));
    }
    return true;
  }

  private void doAssert(int beforeErrors,
                        int afterErrors,
                        Supplier<String> stringOnError) {
    // Only an increase counts as a failure; an equal or lower error count passes. Rejecting does
    // not stop the loop, and later calls are still tried.
    if (afterErrors > beforeErrors) {
      profilerStopper.reject("New errors are found after inline refactoring: " + beforeErrors + " => " + afterErrors + "\n" +
                             stringOnError.get());
    }
  }

  @SafeVarargs
  private List<TextRange> getFunctionRanges(@NotNull final PsiFile file, Predicate<FunctionReference>... filters) {
    final List<TextRange> referenceList = new ArrayList<>();
    // The walk runs on the UI thread, where the second filter is allowed to move the caret and
    // scroll.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      PhpRecursiveElementVisitor visitor = new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpFunctionCall(final FunctionReference function) {
          final boolean canBeInlined = ContainerUtil.and(filters, filter -> filter.test(function));
          if (canBeInlined) {
            referenceList.add(function.getTextRange());
          }
          // Continuing into the call's children means calls nested inside arguments are also
          // visited and collected.
          super.visitPhpElement(function);
        }
      };
      file.accept(visitor);
    });

    return referenceList;
  }
}
