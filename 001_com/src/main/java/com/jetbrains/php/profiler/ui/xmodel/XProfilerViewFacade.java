package com.jetbrains.php.profiler.ui.xmodel;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.profiler.ui.ProfilerTimeMeasurementUnit;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the parts of an Xdebug snapshot view read from the view: its project, the server whose path mappings locate
 * the snapshot's files, the model and the unit times are shown in.
 */
public interface XProfilerViewFacade {
  @NotNull
  Project getProject();

  /**
   * May be null; readers must then work without path mappings.
   */
  @Nullable
  PhpServer getServer();

  @NotNull
  XModel getModel();

  /**
   * Never null here; the renderers read it on each paint.
   */
  @NotNull
  ProfilerTimeMeasurementUnit getTimeMeasurementUnit();
}
