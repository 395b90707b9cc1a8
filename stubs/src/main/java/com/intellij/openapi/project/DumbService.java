// Stand-in for the platform's DumbService: the dumb mode is the time while indexes are built. The index stand-in builds a
// project's indexes completely on first use, so a project is never dumb here and tasks waiting for smart mode run at once.
package com.intellij.openapi.project;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ModificationTracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DumbService {
  private static final Map<Project, DumbService> ourInstances = new ConcurrentHashMap<>();

  public static DumbService getInstance(Project project) {
    return ourInstances.computeIfAbsent(project, p -> new DumbService());
  }

  public static boolean isDumb(Project project) {
    return getInstance(project).isDumb();
  }

  public boolean isDumb() {
    return false;
  }

  /** Counts the ends of dumb mode; it never starts here. */
  public ModificationTracker getModificationTracker() {
    return ModificationTracker.NEVER_CHANGED;
  }

  /** Whether something that does not need the indexes may be used now (anything may, outside dumb mode). */
  public boolean isUsableInCurrentContext(Object object) {
    return true;
  }

  public boolean isAlternativeResolveEnabled() {
    return false;
  }

  public void completeJustSubmittedTasks() {
  }

  public void runWhenSmart(Runnable runnable) {
    runnable.run();
  }

  public void smartInvokeLater(Runnable runnable) {
    // This runs at once on the calling thread, while the platform posts it to the EDT even in
    // smart mode.
    runnable.run();
  }

  public <T> T runReadActionInSmartMode(Computable<T> computation) {
    return computation.compute();
  }

  /** Runs the action in a read action once indexing is done; this host indexes before anyone asks, so it runs now. */
  public void runReadActionInSmartMode(Runnable action) {
    action.run();
  }
}
