package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Turns the messages a tool run gave for a file into annotations on a target: the tool's internal errors become one
 * file-level annotation each, the other messages annotations of their display level on their ranges, the text after
 * the processor's prefix.
 */
public abstract class QualityToolAnnotationAppender {
  public interface AnnotationTarget {
    void createAnnotation(HighlightDisplayLevel severity, TextRange range, @InspectionMessage String messageText,
                          IntentionAction... actions);

    void creteInternalErrorAnnotation(@NotNull PsiFile file, @NotNull TextRange textRange,
                                      @NotNull @InspectionMessage String messageText, IntentionAction... quickFix);
  }

  private final PsiFile myFile;
  private final AnnotationTarget myTarget;

  protected QualityToolAnnotationAppender(@NotNull PsiFile file, @NotNull AnnotationTarget target) {
    myFile = file;
    myTarget = target;
  }

  public void apply(QualityToolMessageProcessor processor) {
    if (processor == null) return;
    String prefix = processor.getMessagePrefix();
    // Messages may point past the end of the text the tool was given, so ranges are clipped to
    // this length.
    int length = myFile.getTextLength();
    for (QualityToolMessage message : processor.getMessages()) {
      TextRange range = message.getTextRange();
      // For length 100: 90..120 becomes 90..100 and 150..160 becomes 100..100, an empty range at
      // the end. Ranges inside the file are kept as they are.
      if (range.getEndOffset() > length) range = TextRange.create(Math.min(range.getStartOffset(), length), length);
      // With a prefix "X", "bad call" becomes "X: bad call"; with no prefix the text is kept as it
      // is.
      String text = prefix == null ? message.getMessageText() : prefix + ": " + message.getMessageText();
      if (message.isInternalError()) {
        // Internal errors are annotated on the file whatever their display level.
        myTarget.creteInternalErrorAnnotation(myFile, range, text, message.getIntentionActions());
      }
      else {
        // A message without a display level is shown as a warning.
        HighlightDisplayLevel level = message.getDisplayLevel() != null ? message.getDisplayLevel() : HighlightDisplayLevel.WARNING;
        myTarget.createAnnotation(level, range, text, message.getIntentionActions());
      }
    }
  }
}
