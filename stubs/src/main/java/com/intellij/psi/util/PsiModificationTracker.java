// Stand-in for the platform's PsiModificationTracker: counts changes of the PSI (caches that depend on it are dropped when it grows).
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.util.messages.Topic;

import java.util.concurrent.atomic.AtomicLong;

public final class PsiModificationTracker implements ModificationTracker {
  private static final AtomicLong ourCount = new AtomicLong();
  private static final PsiModificationTracker ourInstance = new PsiModificationTracker();

  /** The dependency that makes a cached value depend on any PSI change. */
  public static final ModificationTracker MODIFICATION_COUNT = ourInstance;

  /**
   * One count for all projects here; the platform keeps a tracker per project.
   */
  public static PsiModificationTracker getInstance(Project project) {
    return ourInstance;
  }

  /** Told of each PSI change, on the message bus of every open project. */
  public static final Topic<Listener> TOPIC = new Topic<>("PSI modification", Listener.class);

  /** Hears each change of the PSI. */
  @FunctionalInterface
  public interface Listener {
    void modificationCountChanged();
  }

  public void incModificationCount() {
    ourCount.incrementAndGet();
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      project.getMessageBus().syncPublisher(TOPIC).modificationCountChanged();
    }
  }

  @Override
  public long getModificationCount() {
    return ourCount.get();
  }
}
