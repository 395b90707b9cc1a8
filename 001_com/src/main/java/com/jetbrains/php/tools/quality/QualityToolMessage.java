package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One problem a quality tool reported for a file: its place (a text range, or a 1-based line that is turned into that
 * line's range), severity, text and the fixes offered with it.
 */
public class QualityToolMessage {
  public enum Severity {
    ERROR, WARNING, INTERNAL_ERROR
  }

  private final @Nullable PsiFile myFile;
  private final @Nullable TextRange myTextRange;
  private final int myLineNumber;
  private final Severity mySeverity;
  private String myMessageText;
  private final IntentionAction[] myIntentionActions;
  private HighlightDisplayLevel myDisplayLevel;

  /**
   * Line-based messages keep no range; their range is found from the line when asked.
   */
  public QualityToolMessage(@NotNull QualityToolMessageProcessor processor,
                            int lineNumber,
                            @NotNull Severity severity,
                            @NotNull String messageText,
                            IntentionAction... intentionActions) {
    this(processor.getFile(), null, lineNumber, severity, messageText, intentionActions);
  }

  /**
   * Range-based messages store -1 as their line number.
   */
  public QualityToolMessage(@NotNull QualityToolMessageProcessor processor,
                            @NotNull TextRange textRange,
                            @NotNull Severity severity,
                            @NotNull String messageText,
                            IntentionAction... intentionActions) {
    this(processor.getFile(), textRange, -1, severity, messageText, intentionActions);
  }

  public QualityToolMessage(@Nullable PsiFile file,
                            @NotNull TextRange textRange,
                            @NotNull Severity severity,
                            @NotNull String messageText,
                            IntentionAction @NotNull [] intentionActions) {
    this(file, textRange, -1, severity, messageText, intentionActions);
  }

  public QualityToolMessage(@Nullable PsiFile file,
                            int lineNumber,
                            @NotNull Severity severity,
                            @NotNull String messageText,
                            IntentionAction @NotNull [] intentionActions) {
    this(file, null, lineNumber, severity, messageText, intentionActions);
  }

  private QualityToolMessage(@Nullable PsiFile file,
                             @Nullable TextRange textRange,
                             int lineNumber,
                             @NotNull Severity severity,
                             @NotNull String messageText,
                             IntentionAction[] intentionActions) {
    myFile = file;
    myTextRange = textRange;
    myLineNumber = lineNumber;
    mySeverity = severity;
    myMessageText = messageText;
    // An explicit null array becomes the empty array, so getIntentionActions never returns null.
    myIntentionActions = intentionActions == null ? IntentionAction.EMPTY_ARRAY : intentionActions;
  }

  public @NotNull String getMessageText() {
    return myMessageText;
  }

  /** Replaces each occurrence of {@code from} in the text, e.g. a temporary file's name by the original one. */
  public void substitute(@NotNull String from, @NotNull String to) {
    // The text is mutable, so substitutions done after the message is made show in every later
    // read.
    myMessageText = myMessageText.replace(from, to);
  }

  public @NotNull Severity getSeverity() {
    return mySeverity;
  }

  public boolean isInternalError() {
    return mySeverity == Severity.INTERNAL_ERROR;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  public IntentionAction @NotNull [] getIntentionActions() {
    return myIntentionActions;
  }

  public @Nullable HighlightDisplayLevel getDisplayLevel() {
    // Null until a level is set.
    return myDisplayLevel;
  }

  public void setDisplayLevel(@Nullable HighlightDisplayLevel displayLevel) {
    myDisplayLevel = displayLevel;
  }

  /**
   * The range the message was given, or the range of its line in the file's document: a line before the first is the
   * first line, one past the last is the last line; without a document the range is empty.
   */
  public @NotNull TextRange getTextRange() {
    if (myTextRange != null) return myTextRange;
    Document document = myFile == null ? null : PsiDocumentManager.getInstance(myFile.getProject()).getDocument(myFile);
    if (document == null || document.getLineCount() == 0) return TextRange.EMPTY_RANGE;
    int line = Math.max(0, Math.min(myLineNumber - 1, document.getLineCount() - 1));
    return TextRange.create(document.getLineStartOffset(line), document.getLineEndOffset(line));
  }
}
