/*
 * Settings page for PHP debugger step filters that hands all its work to one lazily built form.
 * createComponent builds the form on its first call and reuses it afterwards. isModified, apply
 * and reset forward to that form, so they need createComponent to have run first; before that,
 * myForm is null.
 */
package com.jetbrains.php.debug.stepFilters;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpStepFiltersConfigurable implements SearchableConfigurable, Configurable.NoScroll {
  private final Project myProject;
  private PhpStepFiltersConfigurableForm myForm;

  public PhpStepFiltersConfigurable(Project project) {
    myProject = project;
  }

  @Override
  public JComponent createComponent() {
    // The form is created once per configurable, so repeated calls return the same component and
    // keep unsaved edits.
    if (myForm == null) {
      myForm = new PhpStepFiltersConfigurableForm(myProject);
    }
    return myForm.getComponent();
  }

  @Override
  public boolean isModified() {
    return myForm.isModified();
  }

  @Override
  public void apply() {
    myForm.apply();
  }

  @Override
  public void reset() {
    myForm.reset();
  }

  @Override
  public @NotNull String getId() {
    return "settings.php.debug.step.filters";
  }

  @Override
  public @Nls String getDisplayName() {
    return PhpBundle.message("PhpStepFiltersConfigurable.display.name");
  }
}
