/*
 * Hides references made through $this or self in Find Usages unless a shared setting asks to show
 * them, and adds a toggle for that setting to code usage views. getActiveRules reads the setting
 * each time it is called. The toggle action writes the setting and then publishes RULES_CHANGED on
 * the project message bus, so rules can be queried again with the new value.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import com.intellij.usages.UsageView;
import com.intellij.usages.impl.UsageViewImpl;
import com.intellij.usages.rules.UsageFilteringRule;
import com.intellij.usages.rules.UsageFilteringRuleProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;

import org.jetbrains.annotations.NotNull;

public final class PhpThisOrSelfReferenceUsageFilteringRuleProvider implements UsageFilteringRuleProvider {
  /**
   * One shared array holds the single filtering rule, so it is not rebuilt on each call.
   */
  private static final UsageFilteringRule[] RULE = new UsageFilteringRule[]{PhpThisOrSelfFilteringRule.INSTANCE};

  @Override
  public UsageFilteringRule @NotNull [] getActiveRules(@NotNull Project project) {
    // When showing these references is on, no rule is returned and nothing is filtered; otherwise
    // the filtering rule applies.
    UsageFilteringRule[] rules = PhpThisOrSelfImportFilteringUsageSetting.getInstance().SHOW_THIS_OR_SELF_REFERENCES
                                 ? UsageFilteringRule.EMPTY_ARRAY
                                 : RULE;

    return rules;
  }

  @Override
  public AnAction @NotNull [] createFilteringActions(@NotNull UsageView view) {
    final AnAction[] actions;
    // Only UsageViewImpl views that show code usages get the toggle; others get no extra action.
    if (view instanceof UsageViewImpl && view.getPresentation().isCodeUsages()) {
      actions = new AnAction[]{new ShowThisOrSelfReferenceAction((UsageViewImpl)view)};
    }
    else {
      actions = AnAction.EMPTY_ARRAY;
    }

    return actions;
  }

  private static final class ShowThisOrSelfReferenceAction extends ToggleAction {
    private final UsageViewImpl myView;
    /**
     * Copied from the setting when the action is created; afterwards only setSelected changes it.
     */
    private boolean myState = PhpThisOrSelfImportFilteringUsageSetting.getInstance().SHOW_THIS_OR_SELF_REFERENCES;

    private ShowThisOrSelfReferenceAction(UsageViewImpl view) {
      super(PhpBundle.message("usages.show.this.self.references"), null, PhpIcons.VARIABLE);
      myView = view;
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent e) {
      return myState;
    }

    @Override
    public void setSelected(@NotNull AnActionEvent e, boolean state) {
      myState = state;
      // Written to the shared setting so getActiveRules and views opened later see the same
      // choice.
      PhpThisOrSelfImportFilteringUsageSetting.getInstance().SHOW_THIS_OR_SELF_REFERENCES = myState;
      Project project = e.getProject();
      if (project != null) {
        // Tells listeners the rules changed; with no project the new setting is still stored but
        // not published.
        project.getMessageBus().syncPublisher(UsageFilteringRuleProvider.RULES_CHANGED).run();
      }
      myView.select();
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
      // Updates may run on a background thread, since isSelected only reads a field.
      return ActionUpdateThread.BGT;
    }

  }
}
