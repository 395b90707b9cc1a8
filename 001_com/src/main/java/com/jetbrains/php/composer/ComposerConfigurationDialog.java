package com.jetbrains.php.composer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.jetbrains.php.PhpBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's Composer settings in a dialog: the composer.json path and its synchronization settings, with the
 * Composer files view and the execution (composer executable or composer.phar with its interpreter) when asked for.
 * The form starts from the stored settings (or guessed ones where none are stored); OK applies it to the service
 * once it is valid.
 */
public class ComposerConfigurationDialog extends DialogWrapper {
  private final ComposerDataService myService;
  private final ComposerPathForm myForm;

  public ComposerConfigurationDialog(@NotNull Project project,
                                     @NotNull ComposerDataService service,
                                     boolean showComposerFiles,
                                     boolean showExecution) {
    super(project, true);
    myService = service;
    // validateForm is handed to the form as its callback, so errors can show while the user edits.
    myForm = new ComposerPathForm(project, this::validateForm, showComposerFiles, true, showExecution, !project.isDefault(),
                                  getDisposable());
    myForm.resetOrGuessDefaults(service);
    setTitle(PhpBundle.message("framework.composer.configurable.title"));
    init();
    // Shows any problem with the initial values at once, before any edit.
    validateForm();
  }

  private void validateForm() {
    ValidationInfo info = myForm.validate();
    setErrorText(info == null ? null : info.message);
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    return myForm.validate();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return myForm.getContentPane();
  }

  @Override
  protected @Nullable String getHelpId() {
    return "settings.php.composer";
  }

  @Override
  protected void doOKAction() {
    // Validated again on OK. An invalid form keeps the dialog open and leaves the service
    // unchanged.
    ValidationInfo info = doValidate();
    if (info != null) {
      setErrorText(info.message);
      return;
    }
    // Applied before super closes the dialog.
    myForm.apply(myService);
    super.doOKAction();
  }
}
