// Stand-in for the platform's UsageViewImpl: a usage view that lists its usages again (by its rules in force) when
// asked; the host shows none, so it holds only its presentation.
package com.intellij.usages.impl;

import com.intellij.usages.UsageView;
import com.intellij.usages.UsageViewPresentation;

public class UsageViewImpl implements UsageView {
  private final UsageViewPresentation myPresentation = new UsageViewPresentation();

  @Override
  public UsageViewPresentation getPresentation() {
    return myPresentation;
  }

  /** Lists the usages again and selects the first (nothing is shown here). */
  public void select() {
  }
}
