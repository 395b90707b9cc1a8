// Stand-in for the platform's ResolveCache: keeps what references resolve to until the PSI changes; a reference
// that is asked again while it is being resolved gets no results instead of recursing.
package com.intellij.psi.impl.source.resolve;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

@Service(Service.Level.PROJECT)
public final class ResolveCache {
  private final Map<Object, ResolveResult[]> myResults = new WeakHashMap<>();
  private final Set<Object> myInProgress = new HashSet<>();
  private long myStamp = -1;

  public ResolveCache(Project project) {
  }

  public static ResolveCache getInstance(Project project) {
    return project.getService(ResolveCache.class);
  }

  public interface PolyVariantResolver<T extends PsiPolyVariantReference> {
    ResolveResult[] resolve(T t, boolean incompleteCode);
  }

  public <T extends PsiPolyVariantReference> ResolveResult[] resolveWithCaching(T ref, PolyVariantResolver<T> resolver,
                                                                                boolean needToPreventRecursion, boolean incompleteCode) {
    synchronized (this) {
      long stamp = PsiModificationTracker.getInstance(null).getModificationCount();
      if (stamp != myStamp) {
        myResults.clear();
        myStamp = stamp;
      }
      // Results for incomplete code are never cached in this stub, unlike the platform, which
      // keeps them in a map of their own.
      ResolveResult[] cached = incompleteCode ? null : myResults.get(ref);
      if (cached != null) return cached;
      if (needToPreventRecursion && !myInProgress.add(ref)) return ResolveResult.EMPTY_ARRAY;
    }
    try {
      ResolveResult[] results = resolver.resolve(ref, incompleteCode);
      synchronized (this) {
        if (!incompleteCode) myResults.put(ref, results);
      }
      return results;
    }
    finally {
      if (needToPreventRecursion) {
        synchronized (this) {
          myInProgress.remove(ref);
        }
      }
    }
  }
}
