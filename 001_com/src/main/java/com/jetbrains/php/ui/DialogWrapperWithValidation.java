/*
 * Validates a dialog's form after input pauses, and gates the OK button on the result. Subclasses
 * implement doValidateForm and call scheduleValidation when input changes. Each call drops any
 * pending request on the shared Alarm and queues a new one after getValidationDelay milliseconds,
 * so a burst of edits leads to a single check. Each check enables or disables OK and shows or
 * clears the error text. Pressing OK runs the check again straight away and closes the dialog only
 * if it passes.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.util.Alarm;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DialogWrapperWithValidation extends DialogWrapper {

  /**
   * Default delay in milliseconds, returned by getValidationDelay unless a subclass overrides it.
   */
  private static final int VALIDATION_DELAY = 400;
  private final Alarm myAlarm = new Alarm();

  protected final Project myProject;

  protected DialogWrapperWithValidation(Project project) {
    super(project);
    this.myProject = project;
  }

  @Override
  protected void init() {
    super.init();

    // Sets the OK state before any check has run; this value holds until the first scheduled
    // validation completes.
    setOKActionEnabled(isOKActionEnabledOnInit());
  }

  @NotNull
  protected abstract ValidationResult doValidateForm();

  protected abstract boolean isOKActionEnabledOnInit();

  /**
   * Applies one result to the dialog: the OK flag and the error text, where a null message clears
   * it. The return value lets doOKAction stop on failure.
   */
  private boolean doValidation() {
    final ValidationResult result = doValidateForm();
    setOKActionEnabled(result.isValid());
    setErrorText(result.getErrorMessage());
    return result.isValid();
  }


  @Override
  protected final void doOKAction() {
    // Checks again here instead of trusting the button state, because a scheduled check may still
    // be pending when OK is pressed.
    if (!doValidation()) {
      return;
    }
    super.doOKAction();
  }

  protected final void scheduleInitialValidation() {
    // Deferring with invokeLater starts the first check only after the events already queued, such
    // as the rest of dialog setup, have been processed.
    SwingUtilities.invokeLater(() -> scheduleValidation());
  }

  protected final void scheduleValidation() {
    // Cancelling first is what delays the check until input pauses. With the 400 ms default, three
    // calls 100 ms apart give one check, 400 ms after the last call.
    myAlarm.cancelAllRequests();
    // Capturing the current modality lets the request run while this modal dialog is showing.
    myAlarm.addRequest(() -> doValidation(), getValidationDelay(), ModalityState.current());
  }

  /**
   * @return delay before running background validation in milliseconds
   */
  protected int getValidationDelay() {
    return VALIDATION_DELAY;
  }

  @Nullable
  public final Project getProject() {
    return myProject;
  }

  public static class ValidationResult {
    /**
     * Shared result for a valid form; it has no error message.
     */
    public static final ValidationResult VALID = new ValidationResult(true, null);
    private final boolean myIsValid;
    private final @NlsContexts.DialogMessage String myErrorMessage;

    public ValidationResult(boolean isValid, @NlsContexts.DialogMessage @Nullable String errorMessage) {
      myIsValid = isValid;
      myErrorMessage = errorMessage;
    }

    public boolean isValid() {
      return myIsValid;
    }

    public @NlsContexts.DialogMessage @Nullable String getErrorMessage() {
      return myErrorMessage;
    }

  }
}
