package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.util.NlsActions;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The options panel's "add rule" button: the user chooses a ruleset file and the panel adds it to the custom rulesets.
 */
final class MessDetectorAddCustomRuleAction extends DumbAwareAction {
  private final MessDetectorOptionsPanel myPanel;

  MessDetectorAddCustomRuleAction(@NotNull MessDetectorOptionsPanel panel, @NlsActions.ActionText String text,
                                  @Nullable @NlsActions.ActionDescription String description, @Nullable Icon icon) {
    super(text, description, icon);
    myPanel = panel;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    myPanel.addCustomRule();
  }
}
