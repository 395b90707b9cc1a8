package com.jetbrains.php.tools.quality;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * The inspection a quality tool reports through: on a file it runs the tool's annotator (collect the file's
 * information, run the tool) and registers each message the tool gave as a problem on the file.
 */
public abstract class QualityToolValidationInspection<T extends QualityToolValidationInspection<T>> extends LocalInspectionTool {
  protected abstract @NotNull QualityToolAnnotator<T> getAnnotator();

  public abstract @NlsSafe String getToolName();

  /**
   * The ID is the inspection's short name.
   */
  public String getID() {
    return getShortName();
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PsiElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        QualityToolAnnotator<T> annotator = getAnnotator();
        // Null info means the tool is not run on this file, and a null processor means the run
        // gave no messages.
        QualityToolAnnotatorInfo<T> info = annotator.collectInformation(file);
        QualityToolMessageProcessor processor = info == null ? null : annotator.doAnnotate(info);
        if (processor == null) return;
        String prefix = processor.getMessagePrefix();
        for (QualityToolMessage message : processor.getMessages()) {
          // With a prefix, the text reads "prefix: message".
          String text = prefix == null ? message.getMessageText() : prefix + ": " + message.getMessageText();
          // Each problem goes on the whole file at the message's range, or at its line's range
          // when it has only a line.
          holder.registerProblem(file, message.getTextRange(), text);
        }
      }
    };
  }
}
