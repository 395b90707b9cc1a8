// Stand-in for the platform's UsageTarget: what usages are searched for (the host hands the rules none).
package com.intellij.usages;

public interface UsageTarget {
  UsageTarget[] EMPTY_ARRAY = new UsageTarget[0];
}
