// Stand-in for the platform's StartupManager: runs work once a project is initialized (a project here is from its opening on).
package com.intellij.openapi.startup;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

@Service(Service.Level.PROJECT)
public final class StartupManager {
  private final Project project;

  public StartupManager(Project project) {
    this.project = project;
  }

  public static StartupManager getInstance(Project project) {
    return project.getService(StartupManager.class);
  }

  /** Runs the action once the project is open (a project here is open from its making on, so at once). */
  public void runAfterOpened(Runnable action) {
    action.run();
  }

  /**
   * Dropped when not initialized; the platform runs it later instead.
   */
  public void runWhenProjectIsInitialized(Runnable action) {
    if (project.isInitialized()) action.run();
  }
}
