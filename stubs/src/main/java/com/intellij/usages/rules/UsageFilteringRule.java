// Stand-in for the platform's UsageFilteringRule: says whether a usage is shown in the usage view.
package com.intellij.usages.rules;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;

public interface UsageFilteringRule {
  UsageFilteringRule[] EMPTY_ARRAY = new UsageFilteringRule[0];

  boolean isVisible(Usage usage, UsageTarget[] targets);
}
