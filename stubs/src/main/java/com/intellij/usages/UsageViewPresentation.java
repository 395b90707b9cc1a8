// Stand-in for the platform's UsageViewPresentation: how a usage view shows its usages.
package com.intellij.usages;

public class UsageViewPresentation {
  private boolean myCodeUsages = true;

  /** Whether the view lists usages in code (not text occurrences). */
  public boolean isCodeUsages() {
    return myCodeUsages;
  }

  public void setCodeUsages(boolean codeUsages) {
    myCodeUsages = codeUsages;
  }
}
