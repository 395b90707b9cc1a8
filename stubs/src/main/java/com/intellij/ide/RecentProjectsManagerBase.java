// Stand-in for the platform's RecentProjectsManagerBase: the paths of the projects opened lately (the host keeps no
// list across runs: the projects open in this run).
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.util.ArrayList;
import java.util.List;

public class RecentProjectsManagerBase {
  private static final RecentProjectsManagerBase INSTANCE = new RecentProjectsManagerBase();

  public static RecentProjectsManagerBase getInstanceEx() {
    return INSTANCE;
  }

  public List<String> getRecentPaths() {
    List<String> paths = new ArrayList<>();
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      if (project.getBasePath() != null) paths.add(project.getBasePath());
    }
    return paths;
  }
}
