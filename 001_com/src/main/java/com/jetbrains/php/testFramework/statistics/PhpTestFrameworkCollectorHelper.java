/*
 * Reports each configured PHP test framework as a usage-statistics event, either for one project
 * or for the IDE-wide settings. Both nested collectors call the one shared helper instance,
 * passing a project or null. collectUsages keeps the configurations whose level matches and turns
 * each into a "configured.test.framework" event. Each event carries the framework name, its
 * major.minor version and the level, plus the load method for PHPUnit. All events belong to the
 * single group registered here.
 */
package com.jetbrains.php.testFramework.statistics;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EnumEventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkCollectorHelper {
  private static final EventLogGroup GROUP = new EventLogGroup("php.test.framework", 4);
  private static final StringEventField FRAMEWORK = EventFields.String("framework", List.of("phpunit", "behat", "codeception", "phpspec", "pest"));
  private static final StringEventField LEVEL = EventFields.String("level", List.of("ide", "project"));
  private static final EnumEventField<PhpUnitSettings.LoadMethod> CONFIG_TYPE = EventFields.Enum("config_type", PhpUnitSettings.LoadMethod.class);
  /**
   * Registered as a vararg event because CONFIG_TYPE is present only for PHPUnit configurations,
   * so events carry differing subsets of these fields.
   */
  private static final VarargEventId CONFIGURED_TEST_FRAMEWORK =
    GROUP.registerVarargEvent("configured.test.framework", FRAMEWORK, EventFields.Version, LEVEL, CONFIG_TYPE);

  /**
   * Holds no state, so both collectors can share this one instance.
   */
  private static final PhpTestFrameworkCollectorHelper ourCollector = new PhpTestFrameworkCollectorHelper();

  public @NotNull Set<MetricEvent> collectUsages(@Nullable Project project) {
    PhpTestFrameworkSettingsManager settingsManager = PhpTestFrameworkSettingsManager.getInstance(project);
    // With no settings manager there is nothing to report, and an empty set is returned.
    if (settingsManager != null) {
      // A null project means application level; the filter keeps only configurations whose own
      // level flag matches, so each collector reports just its own level.
      final boolean isProjectLevel = project != null;
      @NotNull Set<MetricEvent> frameworks = settingsManager.getAllConfigurations().stream()
        .filter(config -> config.isProjectLevel() == isProjectLevel)
        .map(config -> toReportedData(project, config))
        .filter(data -> data != null)
        .collect(Collectors.toSet());
      // An empty result also falls through to the shared empty set.
      if (!frameworks.isEmpty()) {
        return frameworks;
      }
    }
    return Collections.emptySet();
  }

  protected @Nullable MetricEvent toReportedData(@Nullable Project project,
                                                 @NotNull PhpTestFrameworkConfiguration config) {
    // Lowercased to fit the allowed FRAMEWORK values; a display name "Behat" would become "behat".
    final String frameworkName = StringUtil.toLowerCase(config.getFrameworkType().getDisplayName());

    final Version version = PhpTestFrameworkVersionCache.getCachedVersion(project, config);
    List<EventPair<?>> data = new ArrayList<>();
    data.add(FRAMEWORK.with(frameworkName));
    // A cached version 9.5.10 is reported as "9.5"; with no cached version the value is "unknown".
    data.add(EventFields.Version.with(version != null ? version.major + "." + version.minor : "unknown"));
    data.add(LEVEL.with(project == null ? "ide" : "project"));
    // Only PHPUnit settings expose a load method, so other frameworks omit CONFIG_TYPE.
    if (config instanceof PhpUnitSettings) {
      data.add(CONFIG_TYPE.with(((PhpUnitSettings)config).getLoadMethod()));
    }
    return CONFIGURED_TEST_FRAMEWORK.metric(data);
  }

  public static final class ProjectUsageCollector extends ProjectUsagesCollector {
    @Override
    public @NotNull Set<MetricEvent> getMetrics(@NotNull Project project) {
      return ourCollector.collectUsages(project);
    }

    @Override
    public EventLogGroup getGroup() {
      return GROUP;
    }
  }

  public static final class ApplicationUsageCollector extends ApplicationUsagesCollector {
    @Override
    public @NotNull Set<MetricEvent> getMetrics() {
      // Null selects the IDE-level configurations in collectUsages.
      return ourCollector.collectUsages(null);
    }

    @Override
    public EventLogGroup getGroup() {
      return GROUP;
    }
  }
}
