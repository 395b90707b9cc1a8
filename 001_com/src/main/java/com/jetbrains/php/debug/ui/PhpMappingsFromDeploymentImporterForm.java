/*
 * Lists every deployment server of each given project as a candidate with no local file, for when
 * no mapping covers the remote file. The parent form builds the list, the selection and the
 * mappings from these candidates. Because every candidate's file is null, the file consumer only
 * ever receives null from this form.
 */
package com.jetbrains.php.debug.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.NullableConsumer;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * When no project's mappings cover the remote file: offers every deployment server of the projects,
 * whose mappings are imported as they are.
 */
public class PhpMappingsFromDeploymentImporterForm extends PhpMappingsFromDeploymentDetectorForm {
  public PhpMappingsFromDeploymentImporterForm(@NotNull String remoteFilePath,
                                               @NotNull List<Project> projects,
                                               @NotNull NullableConsumer<VirtualFile> fileProcessor) {
    super(remoteFilePath, projects, fileProcessor);
  }

  /**
   * Runs inside the parent constructor before this object's own fields are set, so it reads only
   * its arguments. The remote path is not used, and servers come project by project in each
   * manager's flattened order.
   */
  @Override
  protected @NotNull List<Candidate> findCandidates(@NotNull String remoteFilePath, @NotNull List<Project> projects) {
    List<Candidate> candidates = new ArrayList<>();
    for (Project project : projects) {
      for (WebServerConfig server : GroupedServersConfigManager.getInstance(project).getFlattenedServers()) {
        candidates.add(new Candidate(project, server, null));
      }
    }
    return candidates;
  }

  /**
   * Each candidate always carries a project, so this is true exactly when any list row is
   * selected.
   */
  @Override
  public boolean isValid() {
    return getSelectedProject() != null;
  }
}
