// Stand-in for the platform's UsageGroupingRule: puts a usage under a group of the usage view's tree (null: none).
package com.intellij.usages.rules;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageTarget;

public interface UsageGroupingRule {
  UsageGroupingRule[] EMPTY_ARRAY = new UsageGroupingRule[0];

  UsageGroup getParentGroupFor(Usage usage, UsageTarget[] targets);
}
