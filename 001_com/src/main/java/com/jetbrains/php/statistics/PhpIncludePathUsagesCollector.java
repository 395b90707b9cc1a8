/*
 * Reports project-level counts of PHP include path entries: all entries, absolute ones, relative
 * ones, and those not inside the Composer vendor directory. getMetrics reads the include path from
 * the project's include path manager, classifies each entry in one pass, and emits one counter
 * event for each nonzero count. For the default project or a missing manager it returns an empty
 * set.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventUtilKt;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.config.library.PhpIncludePathManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpIncludePathUsagesCollector extends ProjectUsagesCollector {

  private static final EventLogGroup GROUP = new EventLogGroup("php.include.path.custom", 3);

  private static final VarargEventId NON_COMPOSER = GROUP.registerVarargEvent(
    "non.composer",
    EventFields.Count);
  private static final VarargEventId ABSOLUTE = GROUP.registerVarargEvent(
    "absolute",
    EventFields.Count);
  private static final VarargEventId RELATIVE = GROUP.registerVarargEvent(
    "relative",
    EventFields.Count);
  private static final VarargEventId ALL = GROUP.registerVarargEvent(
    "all",
    EventFields.Count);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  @NotNull
  @Override
  public Set<MetricEvent> getMetrics(@NotNull Project project) {
    if (project.isDefault()) {
      return Collections.emptySet();
    }
    PhpIncludePathManager includePathManager = PhpIncludePathManager.getInstance(project);
    if (includePathManager == null) {
      return Collections.emptySet();
    }
    final List<String> includePath = includePathManager.getIncludePath();

    int allAbsolutePaths = 0;
    int allPaths = 0;
    int nonComposerPaths = 0;

    if (!includePath.isEmpty()) {
      // The vendor directory is looked up only when there is at least one path to classify; if it
      // resolves to null, every absolute path is counted as non-Composer.
      VirtualFile vendorDir = ComposerLibraryServiceFactory.getInstance(project, (VirtualFile)null).refreshVendorDir(false, null);
      String vendor = vendorDir == null ? null : vendorDir.getPath();
      for (String path : includePath) {
        allPaths++;
        if (FileUtil.isAbsolute(path)) {
          allAbsolutePaths++;
          // With strict set to true, the vendor directory itself is not treated as its own
          // descendant, so only paths strictly inside it are excluded. Relative paths are never
          // compared with the vendor directory and always count as non-Composer.
          if (vendor == null || !FileUtil.isAncestor(vendor, path, true)) {
            nonComposerPaths++;
          }
        } else {
          nonComposerPaths++;
        }
      }
    }
    final Set<MetricEvent> events = new HashSet<>();
    // Zero counts produce no event, so an empty include path gives an empty set. Example: paths
    // "/p/vendor/a", "/usr/lib" and "lib" with vendor "/p/vendor" give all=3, absolute=2,
    // relative=1 and non.composer=2.
    MetricEventUtilKt.addCounterIfNotZero(events, NON_COMPOSER, nonComposerPaths);
    MetricEventUtilKt.addCounterIfNotZero(events, ABSOLUTE, allAbsolutePaths);
    MetricEventUtilKt.addCounterIfNotZero(events, RELATIVE, allPaths - allAbsolutePaths);
    MetricEventUtilKt.addCounterIfNotZero(events, ALL, allPaths);
    return events;
  }
}
