// Stand-in for the platform's UsageInfo2UsageAdapter: a usage found by a search (a UsageInfo) as the usage view's
// rules see it, with the element it stands in.
package com.intellij.usages;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.rules.PsiElementUsage;

public class UsageInfo2UsageAdapter implements PsiElementUsage {
  private final UsageInfo myUsageInfo;

  public UsageInfo2UsageAdapter(UsageInfo usageInfo) {
    myUsageInfo = usageInfo;
  }

  public UsageInfo getUsageInfo() {
    return myUsageInfo;
  }

  @Override
  public PsiElement getElement() {
    return myUsageInfo.getElement();
  }
}
