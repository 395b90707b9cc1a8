// Stand-in for the platform's GotoTargetHandler: a "go to" from a source element to its targets; here only the data
// it hands the target renderers.
package com.intellij.codeInsight.navigation;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

import java.util.Arrays;
import java.util.Objects;

public abstract class GotoTargetHandler {
  /** The source element of a "go to" and its targets. */
  public static class GotoData {
    public final PsiElement source;
    public final PsiElement[] targets;

    public GotoData(PsiElement source, PsiElement[] targets) {
      this.source = source;
      this.targets = targets;
    }

    /** Whether the targets do not all have the same name. */
    public boolean hasDifferentNames() {
      return Arrays.stream(targets).map(t -> t instanceof PsiNamedElement named ? named.getName() : null).filter(Objects::nonNull).distinct().count() > 1;
    }
  }
}
