// Stand-in for the platform's ProjectManager: opens project folders and lists the open ones.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.serviceContainer.ComponentManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private final List<Project> openProjects = new CopyOnWriteArrayList<>();

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public Project[] getOpenProjects() {
    return openProjects.toArray(new Project[0]);
  }

  /** Opens the folder as a project (creating its container), or returns null where there is no such folder. */
  public Project loadAndOpenProject(String filePath) {
    Path path = Path.of(filePath);
    if (!Files.isDirectory(path)) return null;
    Project project = new ProjectImpl((ComponentManagerImpl)ApplicationManager.getApplication(), path);
    openProjects.add(project);
    return project;
  }

  private Project defaultProject;
  private Object defaultProjectApplication;

  /** The template of new projects: a container on the "defaultProject" folder of the config folder, never listed as open. */
  public synchronized Project getDefaultProject() {
    if (defaultProject == null || defaultProject.isDisposed() || defaultProjectApplication != ApplicationManager.getApplication()) {
      defaultProjectApplication = ApplicationManager.getApplication();
      Path folder = com.intellij.openapi.application.PathManager.getConfigDir().resolve("defaultProject");
      defaultProject = new ProjectImpl((ComponentManagerImpl)ApplicationManager.getApplication(), folder);
      ApplicationManager.getApplication().getMessageBus().syncPublisher(com.intellij.openapi.project.impl.DefaultProjectListener.TOPIC)
        .defaultProjectImplCreated(defaultProject);
    }
    return defaultProject;
  }
}
