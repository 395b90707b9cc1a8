// Stand-in for the platform's UsageViewDescriptorAdapter: a usage view descriptor with the usual header for code references.
package com.intellij.refactoring.ui;

import com.intellij.usageView.UsageViewDescriptor;

public abstract class UsageViewDescriptorAdapter implements UsageViewDescriptor {
  @Override
  public String getCodeReferencesText(int usagesCount, int filesCount) {
    return "References to be changed (" + usagesCount + " usages in " + filesCount + " files)";
  }
}
