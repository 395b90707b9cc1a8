/*
 * Composite settings page that gathers one configurable per PHP framework provider into a shared
 * panel. createConfigurables asks every non-null PhpFrameworkConfigurableProvider extension for a
 * configurable bound to this project. createComponent passes those children to
 * PhpFrameworksCommonPanel, which maps each of them to a collapsible row. reset then sets each
 * row's expanded state from its configurable.
 */
package com.jetbrains.php.frameworks;

import com.intellij.openapi.options.CompositeConfigurable;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.dsl.builder.CollapsibleRow;
import com.jetbrains.php.PhpBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFrameworksCommonConfigurable extends CompositeConfigurable<Configurable> {
  static final String ID = "settings.php.frameworks";

  private final Project myProject;
  /**
   * Stays null until createComponent runs, so a reset before then touches no rows.
   */
  private @Nullable PhpFrameworksCommonPanel myPhpFrameworksCommonPanel;

  public PhpFrameworksCommonConfigurable(Project project) {
    myProject = project;
  }

  @Override
  public @Nullable JComponent createComponent() {
    myPhpFrameworksCommonPanel = new PhpFrameworksCommonPanel(getConfigurables());
    return myPhpFrameworksCommonPanel.panel;
  }

  @Override
  protected @NotNull List<Configurable> createConfigurables() {
    List<PhpFrameworkConfigurableProvider> providers = PhpFrameworkConfigurableProvider.EP_NAME.getExtensionList();
    List<Configurable> result = new ArrayList<>(providers.size());
    for (PhpFrameworkConfigurableProvider provider : providers) {
      // Null providers are skipped, so the result can be shorter than its initial capacity.
      if (provider != null) {
        PhpFrameworkConfigurable configurable = provider.createConfigurable(myProject);
        result.add(configurable);
      }
    }
    return result;
  }

  @Override
  public void reset() {
    // The children are reset first, and only then are the rows expanded or collapsed.
    super.reset();
    if (myPhpFrameworksCommonPanel != null) {
      for (Map.Entry<PhpFrameworkConfigurable, CollapsibleRow> entry : myPhpFrameworksCommonPanel.configurablesRows.entrySet()) {
        // A configurable whose isBeingUsed returns true gets an expanded row; every other row is
        // collapsed.
        entry.getValue().setExpanded(entry.getKey().isBeingUsed());
      }
    }
  }

  @Override
  public @Nls String getDisplayName() {
    return PhpBundle.message("PhpFrameworksCommonConfigurable.display.name");
  }
}
