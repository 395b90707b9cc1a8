/*
 * Batch inspection that reports problems a quality tool has already produced, instead of running
 * the tool itself. The problems are a list stored as project user data under the subclass's key.
 * inspectionStarted clears that list and calls the checkCmdOptions hook, so the list must be
 * filled again before checkFile finds anything. For each file, checkFile keeps the problems whose
 * reported path matches the file and turns each one into a text range or a line. It registers them
 * only when a message processor is stored on the project under ANNOTATOR_INFO.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.GlobalSimpleInspectionTool;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptionsProcessor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolValidationGlobalInspection extends GlobalSimpleInspectionTool {

  /**
   * Key for the message processor stored on the project. Its message prefix goes in front of each
   * reported message, and when it is absent nothing is registered.
   */
  protected final Key<QualityToolMessageProcessor> ANNOTATOR_INFO = Key.create("ANNOTATOR_INFO");

  @Override
  public void inspectionStarted(@NotNull InspectionManager manager,
                                @NotNull GlobalInspectionContext globalContext,
                                @NotNull ProblemDescriptionsProcessor problemDescriptionsProcessor) {
    // Clears the results of the previous run, so stale problems are not reported again.
    globalContext.getProject().putUserData(getKey(), null);
    checkCmdOptions(globalContext.getProject());
  }

  protected abstract Key<List<QualityToolXmlMessageProcessor.ProblemDescription>> getKey();

  /**
   * Hook that runs at the start of each batch run. It does nothing by default.
   */
  protected void checkCmdOptions(@NotNull Project project) {
  }

  @Override
  public void checkFile(@NotNull PsiFile psiFile,
                        @NotNull InspectionManager manager,
                        @NotNull ProblemsHolder problemsHolder,
                        @NotNull GlobalInspectionContext globalContext,
                        @Nullable ProblemDescriptionsProcessor problemDescriptionsProcessor) {

    final List<QualityToolXmlMessageProcessor.ProblemDescription> data = globalContext.getProject().getUserData(getKey());

    // A null list means no results were stored for this run, so the file gets no problems.
    if (data == null) {
      return;
    }

    final List<QualityToolXmlMessageProcessor.ProblemDescription> fileData = ContainerUtil
      .filter(data, it -> {
        // Maps the reported path to a local one when the tool ran remotely, then normalizes it to
        // forward slashes before comparing it.
        String analyzedFile = QualityToolAnnotator.updateToLocalIfRemote(it.getFile(), manager.getProject(),
                                                                         getAnnotator().getQualityToolType());
        analyzedFile = PathUtil.toSystemIndependentName(analyzedFile);

        // A problem matches on the full path or on a suffix of the raw reported path, so a
        // reported "src/A.php" also matches "/project/src/A.php".
        return psiFile.getVirtualFile().getPath().equals(analyzedFile) ||
               psiFile.getVirtualFile().getPath().endsWith(it.getFile());
      });

    for (QualityToolXmlMessageProcessor.ProblemDescription problem : fileData) {
      final QualityToolMessage qualityToolMessage;

      // The document may be null, for example when the file has no text document. In that case the
      // line-based message below is used.
      final Document document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);

      // Reported lines are 1-based. A text range is used only when the 0-based line index is above
      // 0 and below the document's line count.
      if (document != null && problem.getLineNumber() - 1 > 0 && (problem.getLineNumber() - 1) < document.getLineCount()) {
        final int start = document.getLineStartOffset(problem.getLineNumber() - 1) + problem.getColumn();
        final int end = document.getLineEndOffset(problem.getLineNumber() - 1);
        if (start > end) {
          return;
        }
        qualityToolMessage = new QualityToolMessage(psiFile, TextRange.create(start, end), problem.getSeverity(), problem.getMessage(),
                                                    new IntentionAction[0]);
      }
      else {
        // Otherwise the message is built from the line number alone, using the other constructor.
        qualityToolMessage = new QualityToolMessage(psiFile, problem.getLineNumber(), problem.getSeverity(), problem.getMessage(),
                                                    new IntentionAction[0]);
      }
      // The processor is read again for each problem from the project's user data.
      final QualityToolMessageProcessor messageProcessor = globalContext.getProject().getUserData(ANNOTATOR_INFO);

      if (messageProcessor != null) {
        // Registration is wrapped in a read action because the descriptor is built from PSI. The
        // final false marks it as not produced on the fly.
        ReadAction.run(() -> problemsHolder.registerProblem(
          manager.createProblemDescriptor(psiFile,
                                          qualityToolMessage.getTextRange(),
                                          PhpBundle.message("0.12", messageProcessor.getMessagePrefix(),
                                                            qualityToolMessage.getMessageText()),
                                          ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                          false))
        );
      }
    }
  }

  /**
   * Gives the tool type used when remote paths are mapped to local ones.
   */
  @NotNull
  protected abstract QualityToolAnnotator<?> getAnnotator();
}
