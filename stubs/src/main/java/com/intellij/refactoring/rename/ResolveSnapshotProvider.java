// Stand-in for the platform's ResolveSnapshotProvider: takes a snapshot of how names resolve before a refactoring, to
// restore the same targets after it.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiElement;

public abstract class ResolveSnapshotProvider {
  public abstract ResolveSnapshot createSnapshot(PsiElement scope);

  public abstract static class ResolveSnapshot {
    public abstract void apply(String name);
  }
}
