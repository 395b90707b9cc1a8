// Stand-in for the platform's UsageFilteringRuleProvider (extension "com.intellij.usageFilteringRuleProvider"): gives
// the filtering rules in force for a project's usage views, and the view's toggles for them.
package com.intellij.usages.rules;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.usages.UsageView;
import com.intellij.util.messages.Topic;

public interface UsageFilteringRuleProvider {
  ExtensionPointName<UsageFilteringRuleProvider> EP_NAME = ExtensionPointName.create("com.intellij.usageFilteringRuleProvider");

  /** Published when the rules in force changed, so that the usage views ask for them again. */
  Topic<Runnable> RULES_CHANGED = new Topic<>("usage view rules changed", Runnable.class);

  UsageFilteringRule[] getActiveRules(Project project);

  default AnAction[] createFilteringActions(UsageView view) {
    return AnAction.EMPTY_ARRAY;
  }
}
