package com.jetbrains.php.debug.common;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;

/**
 * A session whose script runs on this machine with no server: its paths are the project's local files.
 */
public class PhpLocalDebugStrategy extends PhpDebugStrategy {
  private final Project myProject;

  public PhpLocalDebugStrategy(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public PhpPathMapper getPathMapper() {
    // Built from the project alone, since no server maps remote paths to local ones.
    return PhpPathMapper.create(myProject);
  }
}
