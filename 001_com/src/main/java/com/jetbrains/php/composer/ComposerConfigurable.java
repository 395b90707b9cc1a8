/*
 * Project settings page for Composer that builds a ComposerPathForm on first request and routes
 * isModified, apply and reset through it against the project's ComposerDataService. The form and
 * its disposable share one lifecycle: createComponent must run before the other calls have any
 * effect, and disposeUIResources ends both, after which a new createComponent starts over.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.php.PhpBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerConfigurable implements Configurable.NoScroll, SearchableConfigurable {

  @NotNull
  private final Project myProject;
  private final ComposerDataService myService;
  private ComposerPathForm myForm;
  private final boolean myShowExecution;
  private final boolean myShowComposerFiles;
  private Disposable myDisposable;

  public ComposerConfigurable(@NotNull Project project) {
    // Shows execution settings and hides the Composer files section.
    this(project, true, false);
  }

  public ComposerConfigurable(@NotNull Project project, boolean showExecution, boolean showComposerFiles) {
    myProject = project;
    myService = ComposerDataService.getInstance(project);
    myShowExecution = showExecution;
    // Passed to each form this configurable builds and disposed in disposeUIResources.
    myDisposable = Disposer.newDisposable();
    myShowComposerFiles = showComposerFiles;
  }

  @NotNull
  @Override
  public String getId() {
    return "reference.webide.settings.project.settings.php.composer";
  }

  @Override
  @Nls
  public String getDisplayName() {
    return PhpBundle.message("framework.composer.configurable.title");
  }

  @Override
  @Nullable
  public String getHelpTopic() {
    return "settings.php.composer";
  }

  @Override
  @Nullable
  public JComponent createComponent() {
    // The form is created once and reused on later calls until the UI resources are disposed.
    if (myForm == null) {
      // After disposeUIResources the stored disposable is already disposed, so a fresh one is
      // needed before building the next form.
      if (Disposer.isDisposed(myDisposable)) {
        myDisposable = Disposer.newDisposable();
      }
      myForm = new ComposerPathForm(myProject, null, myShowComposerFiles, true, myShowExecution, !myProject.isDefault(), myDisposable);
    }
    return myForm.getContentPane();
  }

  @Override
  public boolean isModified() {
    // With no form yet, or after disposal, nothing counts as modified.
    if (myForm == null) {
      return false;
    }
    return myForm.isModified(myService);
  }

  @Override
  public void apply() throws ConfigurationException {
    // Without a form there is nothing to apply; the same holds for reset.
    if (myForm != null) {
      myForm.apply(myService);
    }
  }

  @Override
  public void reset() {
    if (myForm != null) {
      myForm.reset(myService);
    }
  }

  @Override
  public void disposeUIResources() {
    // Disposes the disposable handed to the form; myForm is cleared, so a later createComponent
    // builds a new form.
    Disposer.dispose(myDisposable);
    myForm = null;
  }
}
