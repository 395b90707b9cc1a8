package com.jetbrains.php.debug.template;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A template language's section of the template debugging page (contributed under
 * {@code com.intellij.php.debug.template.configurable}): the cache folder of its compiled templates.
 */
public abstract class PhpTemplateDebugConfigurable implements Configurable {
  private final Project myProject;
  private PhpTemplateDebugForm myForm;

  protected PhpTemplateDebugConfigurable(@NotNull Project project) {
    myProject = project;
  }

  protected abstract @NotNull PhpTemplateDebugStateService getStateService();

  /** Whether debugging of the language's templates is set up (its cache folder is set); the page expands it then. */
  public boolean isConfigured() {
    // A null cache path and an empty one both count as not configured.
    return StringUtil.isNotEmpty(getStateService().getCachePath());
  }

  @Override
  public JComponent createComponent() {
    // A new form is built on each call, and reset() fills it from the saved state before it is
    // shown.
    myForm = new PhpTemplateDebugForm(myProject, getStateService());
    myForm.reset();
    return myForm.getContentPane();
  }

  @Override
  public boolean isModified() {
    // myForm is null before createComponent and after disposeUIResources, so these calls report no
    // change and do nothing then.
    return myForm != null && myForm.isModified();
  }

  @Override
  public void apply() {
    if (myForm != null) myForm.apply();
  }

  @Override
  public void reset() {
    if (myForm != null) myForm.reset();
  }

  @Override
  public void disposeUIResources() {
    // Drops the form so that the next createComponent builds a fresh one.
    myForm = null;
  }
}
