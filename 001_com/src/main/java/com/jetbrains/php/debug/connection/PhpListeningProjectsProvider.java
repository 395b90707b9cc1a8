package com.jetbrains.php.debug.connection;

import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The projects that listen for debug connections coming to a server.
 */
public interface PhpListeningProjectsProvider {
  /**
   * Never null; an empty list means that no project is listening.
   */
  @NotNull
  List<Project> getListeningProjects();
}
