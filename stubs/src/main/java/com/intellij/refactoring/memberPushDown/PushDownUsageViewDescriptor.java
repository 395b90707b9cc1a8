// Stand-in for the platform's PushDownUsageViewDescriptor: the usage view of a push members down (the class the members
// leave, and its subclasses as the usages).
package com.intellij.refactoring.memberPushDown;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageViewDescriptor;

public class PushDownUsageViewDescriptor<M extends PsiElement, C extends PsiElement> implements UsageViewDescriptor {
  private final C myClass;

  public PushDownUsageViewDescriptor(C aClass) {
    myClass = aClass;
  }

  @Override
  public PsiElement[] getElements() {
    return new PsiElement[]{myClass};
  }

  @Override
  public String getProcessedElementsHeader() {
    return "Push down members from";
  }

  @Override
  public String getCodeReferencesText(int usagesCount, int filesCount) {
    return "Classes to push down members to (" + usagesCount + " classes)";
  }
}
