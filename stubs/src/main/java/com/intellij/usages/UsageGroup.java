// Stand-in for the platform's UsageGroup: a node of the usage view's tree that usages are grouped under, by its text.
package com.intellij.usages;

public interface UsageGroup {
  String getPresentableGroupText();
}
