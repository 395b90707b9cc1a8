// Stand-in for the platform's ProximityWeigher: weighs how near an element is to a place (a larger weight is nearer;
// the "com.intellij.weigher" extensions with key "proximity").
package com.intellij.psi.util.proximity;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.ProximityLocation;

public abstract class ProximityWeigher {
  public abstract Comparable<?> weigh(PsiElement element, ProximityLocation location);
}
