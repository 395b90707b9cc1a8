// Stand-in for the platform's UsageGroupingRuleProvider (extension "com.intellij.usageGroupingRuleProvider"): gives
// the grouping rules in force for a project's usage views.
package com.intellij.usages.rules;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface UsageGroupingRuleProvider {
  ExtensionPointName<UsageGroupingRuleProvider> EP_NAME = ExtensionPointName.create("com.intellij.usageGroupingRuleProvider");

  UsageGroupingRule[] getActiveRules(Project project);
}
