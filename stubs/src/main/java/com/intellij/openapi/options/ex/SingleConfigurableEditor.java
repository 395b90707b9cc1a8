// Stand-in for the platform's SingleConfigurableEditor: a dialog that shows one configurable's form; OK applies it,
// Apply applies it and keeps the dialog open, Cancel drops what was not applied.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.Action;
import javax.swing.JComponent;
import java.awt.event.ActionEvent;

public class SingleConfigurableEditor extends DialogWrapper {
  private final Configurable myConfigurable;

  public SingleConfigurableEditor(Project project, Configurable configurable) {
    super(project, true);
    myConfigurable = configurable;
    setTitle(configurable.getDisplayName());
    init();
    configurable.reset();
  }

  public Configurable getConfigurable() {
    return myConfigurable;
  }

  @Override
  protected JComponent createCenterPanel() {
    return myConfigurable.createComponent();
  }

  @Override
  protected Action[] createActions() {
    return new Action[]{getOKAction(), getCancelAction(), new ApplyAction()};
  }

  @Override
  protected void doOKAction() {
    try {
      if (myConfigurable.isModified()) myConfigurable.apply();
    }
    catch (ConfigurationException e) {
      setErrorText(e.getMessage());
      return;
    }
    super.doOKAction();
  }

  @Override
  protected void dispose() {
    myConfigurable.disposeUIResources();
    super.dispose();
  }

  /** Applies the form's changes and keeps the dialog open. */
  protected class ApplyAction extends DialogWrapperAction {
    protected ApplyAction() {
      super("Apply");
    }

    @Override
    protected void doAction(ActionEvent e) {
      try {
        if (myConfigurable.isModified()) myConfigurable.apply();
      }
      catch (ConfigurationException exception) {
        setErrorText(exception.getMessage());
      }
    }
  }
}
