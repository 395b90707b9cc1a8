package com.jetbrains.php.profiler.ui;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.profiler.ProfilerModelWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the parts of a profiler snapshot view read from the view: its project, the server whose path mappings locate
 * the snapshot's files, the model and the unit times are shown in.
 */
public interface ProfilerViewFacade {
  @NotNull
  Project getProject();

  /**
   * May be null; readers must then work without path mappings.
   */
  @Nullable
  PhpServer getServer();

  ProfilerModelWrapper getModelWrapper();

  /**
   * Renderers read the unit on each paint, so a change shows after a repaint.
   */
  ProfilerTimeMeasurementUnit getTimeMeasurementUnit();
}
