package com.jetbrains.php.composer.run;

import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAwareAction;

import org.jetbrains.annotations.NotNull;

/**
 * Adds to the project's run configurations the Composer script configuration the registered producer makes for the element in
 * the event's context (a script's key in composer.json), and selects it.
 */
public final class ComposerScriptCreateFromContextAction extends DumbAwareAction {
  public ComposerScriptCreateFromContextAction() {
    super(ExecutionBundle.message("create.run.configuration.action.name"));
  }

  /**
   * A script's key in composer.json comes in as the PSI element, and the registered producer turns
   * it into a configuration.
   */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // getConfiguration() is null when no producer accepts the element, e.g. a key outside
    // "scripts".
    RunnerAndConfigurationSettings configuration = new ConfigurationContext(e.getData(CommonDataKeys.PSI_ELEMENT)).getConfiguration();
    // The configuration is only added and selected, not run; without a project there is no
    // RunManager to hold it.
    if (configuration != null && e.getProject() != null) {
      RunManager.getInstance(e.getProject()).addConfiguration(configuration);
      RunManager.getInstance(e.getProject()).setSelectedConfiguration(configuration);
    }
  }
}
