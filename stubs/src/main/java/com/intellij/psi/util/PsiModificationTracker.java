// Stand-in for the platform's PsiModificationTracker: counts changes of the PSI (caches that depend on it are dropped when it grows).
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;

import java.util.concurrent.atomic.AtomicLong;

public final class PsiModificationTracker implements ModificationTracker {
  private static final AtomicLong ourCount = new AtomicLong();
  private static final PsiModificationTracker ourInstance = new PsiModificationTracker();

  /** The dependency that makes a cached value depend on any PSI change. */
  public static final ModificationTracker MODIFICATION_COUNT = ourInstance;

  public static PsiModificationTracker getInstance(Project project) {
    return ourInstance;
  }

  public void incModificationCount() {
    ourCount.incrementAndGet();
  }

  @Override
  public long getModificationCount() {
    return ourCount.get();
  }
}
