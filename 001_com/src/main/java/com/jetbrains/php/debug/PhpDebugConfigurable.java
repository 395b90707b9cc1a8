/*
 * Settings page for PHP debugging that builds a PhpDebugConfigurableForm lazily and forwards
 * modification checks, apply and reset to it. The form lives under a Disposable that is replaced
 * each time the UI is disposed. createComponent must therefore run before isModified, apply or
 * reset, because myForm is set only there.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.util.ConfigurableFormWithValidation;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpDebugConfigurable implements SearchableConfigurable {
  private final Project myProject;
  /**
   * Not final: disposeUIResources replaces it with a fresh disposable.
   */
  private Disposable myDisposable;
  private ConfigurableFormWithValidation myForm;

  public PhpDebugConfigurable(@NotNull Project project) {
    myProject = project;
    myDisposable = Disposer.newDisposable();
  }

  @Override
  @NotNull
  public String getId() {
    // The id and the help topic are the same string.
    return getHelpTopic();
  }

  @Nls
  @Override
  public String getDisplayName() {
    return PhpBundle.message("configurable.PhpDebugConfigurable.display.name");
  }

  @Override
  public String getHelpTopic() {
    return "reference.webide.settings.project.settings.php.debug";
  }

  @Override
  public JComponent createComponent() {
    // Reuses one form across repeated calls until disposeUIResources clears it.
    if (myForm == null) {
      myForm = new PhpDebugConfigurableForm(myProject, myDisposable);
    }
    return myForm.getComponent();
  }

  @Override
  public boolean isModified() {
    return myForm.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    // Validation may throw ConfigurationException, in which case the form's apply is not reached.
    myForm.validate();
    myForm.apply();
  }

  @Override
  public void reset() {
    myForm.reset();
  }

  @Override
  public void disposeUIResources() {
    SearchableConfigurable.super.disposeUIResources();
    // Disposes everything registered on myDisposable. myForm is dropped and a fresh parent is made,
    // so a later createComponent builds a new form on a live parent.
    Disposer.dispose(myDisposable);
    myForm = null;
    myDisposable = Disposer.newDisposable();
  }
}
