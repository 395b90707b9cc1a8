// Stand-in for the platform's ProjectLevelVcsManager (its directory mappings): which version control system handles
// which directory of the project. The mappings are kept for the session (no vcs.xml is written by the host).
package com.intellij.openapi.vcs;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service(Service.Level.PROJECT)
public final class ProjectLevelVcsManager {
  private final Project myProject;
  private final List<VcsDirectoryMapping> myMappings = new CopyOnWriteArrayList<>();

  public ProjectLevelVcsManager(Project project) {
    myProject = project;
  }

  public static ProjectLevelVcsManager getInstance(Project project) {
    return project.getService(ProjectLevelVcsManager.class);
  }

  public Project getProject() {
    return myProject;
  }

  /** The mappings, in order (a copy). */
  public List<VcsDirectoryMapping> getDirectoryMappings() {
    return List.copyOf(myMappings);
  }

  /** The mappings of the version control system with the name. */
  public List<VcsDirectoryMapping> getDirectoryMappings(String vcsName) {
    return myMappings.stream().filter(mapping -> mapping.getVcs().equals(vcsName)).toList();
  }

  public void setDirectoryMappings(List<VcsDirectoryMapping> mappings) {
    myMappings.clear();
    myMappings.addAll(mappings);
  }
}
