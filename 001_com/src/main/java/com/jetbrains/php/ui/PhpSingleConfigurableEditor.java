/*
 * Settings dialog for one Configurable that saves all application state after applying. OK
 * applies, saves and closes; on a ConfigurationException it shows the message and stays open.
 * Apply acts only on modified settings, records that it did, and renames Cancel to Close. Cancel
 * then saves, so changes applied earlier are persisted too.
 */
package com.jetbrains.php.ui;

import com.intellij.CommonBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.project.Project;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;

public class PhpSingleConfigurableEditor extends SingleConfigurableEditor {

  /**
   * Set by MyApplyAction and read by doCancelAction to decide whether closing must save.
   */
  private boolean myChangesWereApplied;

  public PhpSingleConfigurableEditor(Project project, Configurable configurable) {
    super(project, configurable);
  }

  @Override
  protected void doOKAction() {
    try {
      final Configurable configurable = getConfigurable();
      configurable.apply();
      ApplicationManager.getApplication().saveAll();
    }
    catch (ConfigurationException e) {
      final String errorMessage = e.getMessage();
      if (errorMessage != null) {
        setErrorText(errorMessage);
      }
      // Returning here skips the base OK step, so the dialog stays open and shows the error.
      return;
    }
    super.doOKAction();
  }

  protected class MyApplyAction extends ApplyAction {
    protected MyApplyAction() {
    }

    @Override
    protected void doAction(final ActionEvent e) {
      try {
        if (getConfigurable().isModified()) {
          getConfigurable().apply();
          myChangesWereApplied = true;
          setCancelButtonText(CommonBundle.getCloseButtonText());
        }
      }
      catch (ConfigurationException exc) {
        final String message = exc.getMessage();
        if (message != null) {
          setErrorText(message);
        }
      }
    }
  }

  /**
   * The Help button is added only when the configurable names a help topic.
   */
  protected Action @NotNull [] createActions() {
    if (getConfigurable().getHelpTopic() != null) {
      return new Action[]{
        getOKAction(),
        getCancelAction(),
        new MyApplyAction(),
        getHelpAction()
      };
    }
    return new Action[]{
      getOKAction(),
      getCancelAction(),
      new MyApplyAction()
    };
  }

  @Override
  public void doCancelAction() {
    if (myChangesWereApplied) {
      ApplicationManager.getApplication().saveAll();
    }
    super.doCancelAction();
  }
}
