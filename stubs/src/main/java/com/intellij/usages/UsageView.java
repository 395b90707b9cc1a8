// Stand-in for the platform's UsageView: the window that lists the usages found (the host prints them instead, so
// none is made here).
package com.intellij.usages;

public interface UsageView {
  UsageViewPresentation getPresentation();
}
