package com.jetbrains.php.tools.quality;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The settings page common to the quality tools: which tool, if any, formats the project's PHP files (the page the
 * commit dialog's external formatter option links to).
 */
public final class QualityToolCommonConfigurable implements Configurable {
  private final Project myProject;
  private PhpExternalFormatterPanel myPanel;

  /**
   * The panel is made only when the page is shown.
   */
  public QualityToolCommonConfigurable(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public String getDisplayName() {
    return PhpBundle.message("php.external.formatter.title");
  }

  @Override
  public JComponent createComponent() {
    // A new panel is built on each call and filled from the project's current settings before it
    // is returned.
    myPanel = new PhpExternalFormatterPanel(myProject);
    JComponent component = myPanel.getPanel();
    myPanel.reset(myProject);
    return component;
  }

  @Override
  public boolean isModified() {
    // Before createComponent, or after disposeUIResources, there is no panel, so nothing is
    // modified and apply and reset do nothing.
    return myPanel != null && myPanel.isModified(myProject);
  }

  @Override
  public void apply() {
    if (myPanel != null) myPanel.apply(myProject);
  }

  @Override
  public void reset() {
    if (myPanel != null) myPanel.reset(myProject);
  }

  @Override
  public void disposeUIResources() {
    myPanel = null;
  }
}
