// Stand-in for the platform's UsageTypeProvider: names the kind of usage an element is (null: not this provider's).
package com.intellij.usages.impl.rules;

import com.intellij.psi.PsiElement;

public interface UsageTypeProvider {
  UsageType getUsageType(PsiElement element);
}
