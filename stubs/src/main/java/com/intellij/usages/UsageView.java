// Stand-in for the platform's UsageView: the window that lists the usages found (the host prints them instead, so
// none is made here).
package com.intellij.usages;

public interface UsageView {
  /** The usage targets a view or a selection offers (what find usages would search for). */
  com.intellij.openapi.actionSystem.DataKey<UsageTarget[]> USAGE_TARGETS_KEY = com.intellij.openapi.actionSystem.DataKey.create("usageTarget");

  UsageViewPresentation getPresentation();
}
