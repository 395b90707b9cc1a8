package com.jetbrains.php.debug.validation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.php.PhpBundle;

import javax.swing.Action;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the web server validation form (its own Validate button runs the checks), started at the server's URL when one is
 * given; the dialog is only closed.
 */
public class PhpWebServerValidationDialog extends DialogWrapper {
  private final PhpWebServerValidationForm myForm;

  public PhpWebServerValidationDialog(@NotNull Project project, @Nullable String url) {
    super(project, true);
    // The form is tied to the dialog's disposable, so it is disposed when the dialog closes.
    myForm = new PhpWebServerValidationForm(project, getDisposable());
    // With no URL the form keeps its own starting value.
    if (url != null) myForm.setLocalUrl(url);
    setTitle(PhpBundle.message("debug.validate.web.server.dialog.title"));
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return myForm;
  }

  @Override
  protected Action[] createActions() {
    // Only Cancel is offered: the dialog returns no result, and the form does the work itself.
    return new Action[]{getCancelAction()};
  }
}
