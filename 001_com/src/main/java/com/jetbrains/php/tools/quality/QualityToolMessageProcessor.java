/*
 * Collects quality-tool diagnostics for one PSI file into a concurrent list and caps how many are
 * kept. Subclasses feed tool output through parseLine and finish in done, and each report passes
 * through addMessage. There it gets the registered text substitutions and a highlight level, taken
 * from the subclass's severity mapping or else from the inspection profile's level for the tool.
 * When the cap is reached, one extra internal-error message with a settings-opening fix marks the
 * truncation. Internal errors also record the error type and the last shown internal-error
 * message, and a fatal-error flag is kept separately for callers.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Toolkit for QualityTool messages processing.
 */
public abstract class QualityToolMessageProcessor {

  /**
   * Set only by addInternalMessage, so it stays null until an internal message has been added.
   */
  private ErrorMessageType myType;

  public enum ErrorMessageType {
    TIMEOUT,
    GENERAL
  }

  /**
   * getMessages hands out this live list itself, so callers see messages added later.
   */
  private final List<QualityToolMessage> myMessages = ContainerUtil.createConcurrentList(new ArrayList<>());

  /**
   * Bounds the regular messages only; the one truncation notice can bring the list to
   * myMaxMessages + 1 entries.
   */
  private final int myMaxMessages;
  protected PsiFile myFile;
  private QualityToolMessage internalErrorMessage;
  private final Map<String, String> mySubstitutions = new HashMap<>();
  private boolean myFatalError = false;
  // "warning" is default inspection level
  private HighlightDisplayLevel myDefaultHighlightDisplayLevel = HighlightDisplayLevel.WARNING;

  /**
   * Uses the registry limit only when it was changed from its default; otherwise the cap is
   * Integer.MAX_VALUE, which in practice means no limit.
   */
  protected QualityToolMessageProcessor(QualityToolAnnotatorInfo<?> info) {
    this(
      info,
      Registry.get("php.quality.tools.messages.limit").isChangedFromDefault()
      ? Registry.intValue("php.quality.tools.messages.limit", Integer.MAX_VALUE)
      : Integer.MAX_VALUE
    );
  }

  /**
   * Leaves myFile null and keeps the WARNING default level, since there is no annotator info to
   * read a file or profile from.
   */
  protected QualityToolMessageProcessor(int maxMessages) {
    myMaxMessages = maxMessages;
  }

  private final IntentionAction myConfigureFix = new ConfigureFix();

  protected QualityToolMessageProcessor(QualityToolAnnotatorInfo<?> info, int maxMessages) {
    myFile = info.getPsiFile();
    myMaxMessages = maxMessages;
    // For a disposed project the profile is not queried and the WARNING default remains.
    if (!info.getProject().isDisposed()) {
      myDefaultHighlightDisplayLevel = info.getProfile().getErrorLevel(HighlightDisplayKey.find(getQualityToolType().getInspectionId()), info.getPsiFile());
    }
  }

  public PsiFile getFile() {
    return myFile;
  }

  public ErrorMessageType getType() {
    return myType;
  }

  /**
   * Both processStdErrMessages hooks must return true for stderr text to become an internal
   * message after a nonzero exit; subclasses override them to suppress that.
   */
  public boolean processStdErrMessages() {
    return true;
  }

  public boolean processStdErrMessages(StringBuffer error) {
    return true;
  }

  public abstract void parseLine(String line);

  public abstract void done() throws QualityToolExecutionException;

  @Nullable
  protected @InspectionMessage String getMessagePrefix() {
    return null;
  }
  
  /**
   * A later message whose text contains sample has it replaced; putting the same sample again
   * overwrites the earlier replacement.
   */
  public final void addSubstitution(String sample, String substitution) {
    mySubstitutions.put(sample, substitution);
  }

  @NotNull
  public final List<QualityToolMessage> getMessages() {
    return myMessages;
  }

  public int getMessageCount() {
    return myMessages.size();
  }

  public final void addInternalMessage(int lineFrom, @InspectionMessage String errorMessage) {
    addInternalMessage(lineFrom, errorMessage, ErrorMessageType.GENERAL);
  }

  /**
   * The type is recorded even when the cap causes the message itself to be dropped.
   */
  public final void addInternalMessage(int lineFrom, @InspectionMessage String errorMessage, ErrorMessageType type) {
    addMessage(new QualityToolMessage(this, lineFrom, QualityToolMessage.Severity.INTERNAL_ERROR, errorMessage));
    myType = type;
  }

  /**
   * Only decides whether an internal error is remembered as internalErrorMessage; the message is
   * still offered to the list either way.
   */
  protected boolean show(@NotNull String errorMessage) {
    return true;
  }

  protected void addMessage(QualityToolMessage message) {
    // Done before the cap check, so the latest shown internal error is kept even when the list is
    // already full.
    if (message.isInternalError() && show(message.getMessageText())) {
      internalErrorMessage = message;
    }
    if (myMessages.size() < myMaxMessages) {
      // Runs in map iteration order, and each contains check sees the text left by earlier
      // substitutions.
      for (String from : mySubstitutions.keySet()) {
        if (message.getMessageText().contains(from)) {
          message.substitute(from, mySubstitutions.get(from));
        }
      }

      final HighlightDisplayLevel level = severityToDisplayLevel(message.getSeverity());

      if (level != null) {
        message.setDisplayLevel(level);
      }
      else {
        message.setDisplayLevel(myDefaultHighlightDisplayLevel);
      }

      myMessages.add(message);
    }
    else if (myMessages.size() == myMaxMessages) {
      // The notice reuses the last kept message's text range so it shows up next to the final
      // reported problem.
      QualityToolMessage last = myMessages.get(myMessages.size() - 1);
      QualityToolMessage internal = new QualityToolMessage(this,
                                                           last.getTextRange(),
                                                           QualityToolMessage.Severity.INTERNAL_ERROR,
                                                           PhpBundle.message(
                                                             "inspection.message.too.many.messages.per.file.only.first.errors.warnings.are.shown",
                                                             myMaxMessages),
                                                           myConfigureFix);

      myMessages.add(internal);
    }
  }

  /**
   * The default null sends every severity to the level read from the inspection profile.
   */
  @Nullable
  @Contract(pure = true)
  protected HighlightDisplayLevel severityToDisplayLevel(@NotNull QualityToolMessage.Severity severity) {
    return null;
  }

  @IntentionFamilyName
  protected abstract QualityToolType<?> getQualityToolType();

  public QualityToolMessage getInternalErrorMessage() {
    return internalErrorMessage;
  }

  public void setFatalError() {
    this.myFatalError = true;
  }

  public boolean isFatalError() {
    return myFatalError;
  }

  /**
   * Attached to the truncation notice; it opens the tool's settings and then restarts highlighting
   * so the file is analysed again with the changed configuration.
   */
  private class ConfigureFix implements IntentionAction {
    @Override
    @NotNull
    public String getText() {
      return PhpBundle.message("configure");
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return QualityToolMessageProcessor.this.getQualityToolType().getDisplayName();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      Configurable toolConfigurable = QualityToolMessageProcessor.this.getQualityToolType().getToolConfigurable(project);
      ShowSettingsUtil.getInstance().editConfigurable(project, toolConfigurable);
      DaemonCodeAnalyzer.getInstance(project).restart();
    }

    @NotNull
    @Override
    public IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
      Configurable toolConfigurable = QualityToolMessageProcessor.this.getQualityToolType().getToolConfigurable(project);
      return new IntentionPreviewInfo.Html(PhpBundle.message("show.0.settings.window", toolConfigurable.getDisplayName()));
    }

    @Override
    public boolean startInWriteAction() {
      // Returns false because it only opens a dialog and edits no document.
      return false;
    }
  }
}
