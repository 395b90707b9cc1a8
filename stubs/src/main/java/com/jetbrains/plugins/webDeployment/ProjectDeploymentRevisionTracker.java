// Stand-in for the Deployment plug-in's ProjectDeploymentRevisionTracker: a project service counting the transfers done in the project.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import java.util.concurrent.atomic.AtomicLong;
import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class ProjectDeploymentRevisionTracker {
  private final AtomicLong myRevision = new AtomicLong();

  public static ProjectDeploymentRevisionTracker getInstance(@NotNull Project project) {
    return project.getService(ProjectDeploymentRevisionTracker.class);
  }

  void transferDone() {
    myRevision.incrementAndGet();
  }
}
