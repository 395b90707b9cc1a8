/*
 * Lazily builds one settings form for the PHP project page and routes the settings lifecycle calls
 * (modified check, apply, reset) to it, doing nothing while no form exists. A Disposable parent
 * owns whatever the form registers, and disposing UI resources drops the form so the page can be
 * built again. The tab-opening helpers first build the form and reset it from stored settings,
 * then switch tabs.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpUiUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpProjectConfigurableForm
 */
public final class PhpProjectConfigurable implements SearchableConfigurable {
  public static final String ID = "reference.webide.settings.project.settings.php";
  private final Project myProject;
  private PhpProjectConfigurableForm myForm;
  private Disposable myDisposable;

  public PhpProjectConfigurable(@NotNull Project project) {
    myDisposable = Disposer.newDisposable();
    myProject = project;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return PhpBundle.message("configurable.PhpProjectConfigurable.display.name");
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return ID;
  }

  @Override
  public JComponent createComponent() {
    // Reuses one form across repeated calls; only the first call after construction or after
    // disposeUIResources creates it.
    if (myForm == null) {
      myForm = new PhpProjectConfigurableForm(myProject, false, myDisposable);
    }
    return myForm.getComponent();
  }

  @Override
  public boolean isModified() {
    // With no form created yet, nothing can have been edited, so this reports unmodified.
    return myForm != null && myForm.isModified();
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myForm != null) {
      myForm.apply();
    }
  }

  @Override
  public void reset() {
    if (myForm != null) {
      myForm.reset();
    }
  }

  @NotNull
  @Override
  public String getId() {
    return getHelpTopic();
  }

  public void focusOn(@Nls @NotNull String label) {
    // createComponent makes myForm non-null before it is used here, and reset loads the current
    // settings into it before the tab switch.
    createComponent();
    reset();
    myForm.openTab(label);
  }

  public void openPhpRuntimeTab(boolean openDefaultStubsPanel) {
    openPhpRuntimeTab(openDefaultStubsPanel, null);
  }

  public void openPhpRuntimeTab(boolean openDefaultStubsPanel, @Nullable String extension) {
    createComponent();
    reset();
    myForm.openPhpRuntimeTab(openDefaultStubsPanel, extension);
  }

  @Override
  public void disposeUIResources() {
    // Disposes everything the form registered under this parent; the form is dropped and a fresh
    // parent is made, so a later createComponent builds a new form on a live parent.
    Disposer.dispose(myDisposable);
    myForm = null;
    myDisposable = Disposer.newDisposable();
  }

  @NotNull
  public static Runnable createFix(@NotNull Project project) {
    // Each run builds a new configurable, so no form state is shared between runs of the returned
    // fix.
    return () -> {
      PhpProjectConfigurable configurable = new PhpProjectConfigurable(project);
      PhpUiUtil.editConfigurable(project, configurable);
    };
  }
}
