/*
 * Collects project-level PHP configuration statistics for the IDE usage-statistics event log.
 * getMetrics reads the debugger skipped-path settings, the configured debug servers, the project
 * language level, the default interpreter and every registered interpreter, the PHP code style and
 * the language features in use, and turns them into one set of metric events. Servers and
 * interpreters with identical reported field values are grouped in hash maps, so each distinct
 * configuration becomes a single event carrying a count. Interpreter details come from a cached
 * phpinfo lookup, and fewer fields are reported when that lookup is missing or its version cannot
 * be parsed. All fields and events are registered once on the shared static group returned by
 * getGroup.
 */
package com.jetbrains.php.statistics;

import com.intellij.application.options.CodeStyle;
import com.intellij.application.options.PredefinedCodeStyleUtil;
import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventUtilKt;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.BooleanEventField;
import com.intellij.internal.statistic.eventLog.events.EnumEventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.internal.statistic.utils.PluginInfoDetectorKt;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.PredefinedCodeStyle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageFeatureUsagesTracker;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugSkippedPathsConfiguration;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.xdebug.XdebugExtension;
import com.jetbrains.php.debug.zend.ZendDebuggerExtension;
import com.jetbrains.php.lang.PhpLanguage;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PhpSettingsUsageCollector extends ProjectUsagesCollector {
  private static final int BASE_VERSION = 2;
  /**
   * The group version grows with the number of language level and feature constants, so adding an
   * enum constant changes the version; for example, 10 levels and 30 features would give 2 + 10 +
   * 30 = 42.
   */
  private static final @NotNull EventLogGroup GROUP = new EventLogGroup("php.config", BASE_VERSION + PhpLanguageLevel.values().length + PhpLanguageFeature.values().length);

  private static final @NotNull StringEventField INTERPRETER_VALUE = EventFields.String("value", List.of("not.installed", "installed"));
  /**
   * Validation accepts either a version-shaped string or one of the two literal markers that
   * createInterpreterData emits when phpinfo is missing or its version cannot be parsed.
   */
  private static final @NotNull StringEventField LANGUAGE_LEVEL_DATA = new StringEventField("php_level") {
    @Override
    public @NotNull List<@NonNls String> getValidationRule() {
      return List.of("{regexp#version}", "{enum:unknown|invalid.format}");
    }
  };
  private static final @NotNull BooleanEventField IS_PROJECT_LEVEL_DATA = EventFields.Boolean("equals_to_project_level");
  private static final @NotNull BooleanEventField IS_AUTO_GENERATED = EventFields.Boolean("auto_generated");
  private static final @NotNull StringEventField DEBUGGER_DATA = EventFields.String("debugger", List.of("xdebug", "ZendDebugger", "unknown"));
  private static final @NotNull BooleanEventField WITH_MAPPINGS_DATA = EventFields.Boolean("with_mappings");
  /**
   * Features are reported by their enum constant name.
   */
  public static final EnumEventField<PhpLanguageFeature> NAME_DATA = EventFields.Enum("name", PhpLanguageFeature.class, PhpLanguageFeature::name);

  /**
   * Carries one interpreter configuration's field values plus how many registered interpreters
   * share exactly those values.
   */
  private static final @NotNull VarargEventId INTERPRETER_METRIC =
    GROUP.registerVarargEvent("interpreter", EventFields.Count, LANGUAGE_LEVEL_DATA, IS_PROJECT_LEVEL_DATA, IS_AUTO_GENERATED, DEBUGGER_DATA);
  private static final @NotNull VarargEventId INTERPRETERS_TOTAL_METRIC = GROUP.registerVarargEvent("interpreters.total", EventFields.Count);
  private static final @NotNull VarargEventId DEBUG_SKIP_PATH_TOTAL_METRIC = GROUP.registerVarargEvent("debug.skip.path.total", EventFields.Count);
  /**
   * Unlike the skipped-path and interpreter totals, this total is added even when it is zero.
   */
  private static final @NotNull EventId1<Integer> DEBUG_SERVER_TOTAL_METRIC = GROUP.registerEvent("debug.server.total", EventFields.Count);
  private static final @NotNull VarargEventId DEFAULT_INTERPRETER_METRIC =
    GROUP.registerVarargEvent("default.interpreter", INTERPRETER_VALUE, LANGUAGE_LEVEL_DATA, IS_PROJECT_LEVEL_DATA, IS_AUTO_GENERATED, DEBUGGER_DATA);
  private static final @NotNull BooleanEventField LANGUAGE_LEVEL_COMPOSER_SYNC  = EventFields.Boolean("php_language_level_composer_sync");
  private static final @NotNull EventId2<String, Boolean> PROJECT_PHP_LEVEL_METRIC =
    GROUP.registerEvent("project.language.level", LANGUAGE_LEVEL_DATA,LANGUAGE_LEVEL_COMPOSER_SYNC);
  private static final @NotNull VarargEventId DEBUG_SERVER_METRIC =
    GROUP.registerVarargEvent("debug.server", EventFields.Count, WITH_MAPPINGS_DATA, DEBUGGER_DATA);

  /**
   * The allowed values are the predefined style names plus the three markers that getPhpCodeStyle
   * can return.
   */
  public static final @NotNull EventId1<String> CODE_STYLE_METRIC =
    GROUP.registerEvent("php.code.style", EventFields.String("value", List.of(
      "default", "edited", "third.party", "Zend", "PEAR", "WordPress", "Joomla!", "CodeIgniter", "PSR1/PSR2", "PSR12", "Laravel", "Symfony2", "Drupal", "PER")));

  public static final VarargEventId FEATURE_USAGE_METRIC = GROUP.registerVarargEvent("php.feature.usage", NAME_DATA);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  @Override
  public @NotNull Set<MetricEvent> getMetrics(@NotNull Project project) {
    // Default and disposed projects report nothing at all.
    if (project.isDefault() || project.isDisposed()) {
      return Collections.emptySet();
    }
    Set<MetricEvent> metrics = new HashSet<>();
    PhpDebugSkippedPathsConfiguration skippedPathsConfiguration = PhpDebugSkippedPathsConfiguration.getInstance(project);
    if (skippedPathsConfiguration != null) {
      PhpDebugSkippedPathsConfiguration.State skippedPathsConfigurationState = skippedPathsConfiguration.getState();
      // A missing state counts as zero, and addCounterIfNotZero then adds no event.
      int skippedPathsTotal = skippedPathsConfigurationState != null ? skippedPathsConfigurationState.getSkippedFiles().size() : 0;
      MetricEventUtilKt.addCounterIfNotZero(metrics, DEBUG_SKIP_PATH_TOTAL_METRIC, skippedPathsTotal);
    }
    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
    if (facade != null) {
      List<PhpServer> servers = facade.getServers();
      metrics.add(DEBUG_SERVER_TOTAL_METRIC.metric(servers.size()));
      if (!servers.isEmpty()) {
        Object2IntMap<PhpDebugServerInfo> serverInfo2Count = new Object2IntOpenHashMap<>();
        for (PhpServer server : servers) {
          // The server's debugger id is turned into its extension, which together with the
          // path-mapping flag forms the grouping key.
          PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(server.getDebuggerId());
          PhpDebugServerInfo serverInfo = new PhpDebugServerInfo(debugExtension, server.isUsePathMappings());
          // The first server with a given key stores 1 and each later one adds 1, so three Xdebug
          // servers with mappings and one Zend server without yield two events counting 3 and 1;
          // addExact throws rather than wrapping on int overflow.
          serverInfo2Count.mergeInt(serverInfo, 1, Math::addExact);
        }
        // The fast iterator may reuse its entry object, so key and count are read at once into a
        // fresh list.
        for (Object2IntMap.Entry<PhpDebugServerInfo> entry : Object2IntMaps.fastIterable(serverInfo2Count)) {
          List<EventPair<?>> data = new ArrayList<>();
          data.add(EventFields.Count.with(entry.getIntValue()));
          data.addAll(entry.getKey().createData());
          metrics.add(DEBUG_SERVER_METRIC.metric(data));
        }
      }

      PhpLanguageLevel projectLevel = facade.getLanguageLevel();
      // The project level is sent together with whether Composer synchronizes the language level.
      metrics.add(PROJECT_PHP_LEVEL_METRIC.metric(projectLevel.getPresentableName(),ComposerDataService.getInstance(project).syncLanguageLevel()));
      // This event is added whether or not a default interpreter is set; without one it only says
      // "not.installed".
      metrics.add(createDefaultInterpreterMetric(project, facade.getInterpreter(), projectLevel));

      PhpInterpretersManager interpretersManager = PhpInterpretersManagerImpl.getInstance(project);
      if (interpretersManager != null) {
        List<PhpInterpreter> interpreters = interpretersManager.getInterpreters();
        MetricEventUtilKt.addCounterIfNotZero(metrics, INTERPRETERS_TOTAL_METRIC, interpreters.size());
        if (!interpreters.isEmpty()) {
          // The keys are the field lists themselves, so interpreters whose lists are equal element
          // by element are counted together.
          Object2IntMap<@NotNull List<EventPair<?>>> interpreterData2Count = new Object2IntOpenHashMap<>();
          for (PhpInterpreter interpreter : interpreters) {
            @NotNull List<EventPair<?>> data = createInterpreterData(project, interpreter, projectLevel);
            interpreterData2Count.mergeInt(data, 1, Math::addExact);
          }
          for (Object2IntMap.Entry<@NotNull List<EventPair<?>>> entry : Object2IntMaps.fastIterable(interpreterData2Count)) {
            // The key lists come from List.of or singletonList, which cannot be modified, so they
            // are copied before the count is appended.
            List<EventPair<?>> data = new ArrayList<>(entry.getKey());
            data.add(EventFields.Count.with(entry.getIntValue()));
            metrics.add(INTERPRETER_METRIC.metric(data));
          }
        }
      }
    }

    // The code style event is added even when the project configuration facade is unavailable.
    metrics.add(CODE_STYLE_METRIC.metric(getPhpCodeStyle(project)));

    PhpLanguageFeatureUsagesTracker languageFeatureUsagesTracker = PhpLanguageFeatureUsagesTracker.getInstance();
    var usedFeatures = languageFeatureUsagesTracker.getUsedFeatures(project);
    // Each used feature gets its own event.
    for (PhpLanguageFeature usedFeature : usedFeatures) {
      metrics.add(FEATURE_USAGE_METRIC.metric(NAME_DATA.with(usedFeature)));
    }

    return metrics;
  }

  /**
   * The first PHP predefined style that is currently applied to the project wins; its name is
   * reported only if its plugin is reported as developed by the platform vendor, otherwise
   * "third.party". Without such a style, settings equal to the defaults give "default" and
   * anything else gives "edited".
   */
  private static @NotNull String getPhpCodeStyle(@NotNull Project project) {
    Optional<PredefinedCodeStyle> predefinedStyleOpt =
      Arrays.stream(PredefinedCodeStyle.EP_NAME.getExtensions())
        .filter(e -> e.getLanguage() == PhpLanguage.INSTANCE)
        .filter(e -> PredefinedCodeStyleUtil.isCodeStyleSet(project, e))
        .findFirst();
    if (predefinedStyleOpt.isPresent()) {
      return PluginInfoDetectorKt.getPluginInfo(predefinedStyleOpt.get().getClass()).isDevelopedByJetBrains() ? predefinedStyleOpt.get().getName() : "third.party";
    }
    if (CodeStyleSettings.getDefaults().equals(CodeStyle.getSettings(project))) {
      return "default";
    }
    return "edited";
  }

  private static @NotNull MetricEvent createDefaultInterpreterMetric(@Nullable Project project,
                                                                    @Nullable PhpInterpreter interpreter,
                                                                    @NotNull PhpLanguageLevel projectLevel) {
    // With no interpreter, only the installed/not-installed value is reported, without level or
    // debugger fields.
    if (interpreter == null) {
      return DEFAULT_INTERPRETER_METRIC.metric(INTERPRETER_VALUE.with("not.installed"));
    }
    else {
      // The interpreter data list cannot be modified, so it is copied before the "installed" value
      // is appended.
      @NotNull List<EventPair<?>> data = new ArrayList<>(createInterpreterData(project, interpreter, projectLevel));
      data.add(INTERPRETER_VALUE.with("installed"));
      return DEFAULT_INTERPRETER_METRIC.metric(data);
    }
  }

  private static @NotNull List<EventPair<?>> createInterpreterData(@Nullable Project project,
                                                                   @NotNull PhpInterpreter interpreter,
                                                                   @NotNull PhpLanguageLevel projectLevel) {
    // Info is looked up by interpreter name; with no cached info, only an "unknown" level is
    // reported, without debugger or flag fields.
    PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
    if (info == null) {
      return Collections.singletonList(LANGUAGE_LEVEL_DATA.with("unknown"));
    }
    PhpDebugExtension debugger = getDebuggerExtensionId(info);
    String debuggerId = debugger != null ? debugger.getId() : "unknown";
    // A null result means the short version could not be parsed, which is reported as
    // "invalid.format" together with the debugger.
    PhpLanguageLevel level = PhpLanguageLevel.parse(info.getShortVersion());
    if (level == null) {
      return List.of(LANGUAGE_LEVEL_DATA.with("invalid.format"), DEBUGGER_DATA.with(debuggerId));
    }
    // Only a parsed level yields the full four fields, in this fixed order, which the grouping in
    // getMetrics relies on when comparing lists.
    return List.of(
      LANGUAGE_LEVEL_DATA.with(level.getPresentableName()),
      IS_PROJECT_LEVEL_DATA.with(projectLevel == level),
      IS_AUTO_GENERATED.with(interpreter.isAuto()),
      DEBUGGER_DATA.with(debuggerId)
    );
  }

  /**
   * Only the first debugger listed in phpinfo is considered, matched by name against Xdebug and
   * then Zend Debugger; an empty list or any other name gives null, which callers report as
   * "unknown".
   */
  private static @Nullable PhpDebugExtension getDebuggerExtensionId(@NotNull PhpInfo info) {
    List<PhpDebuggerInfo> debuggers = info.getDebuggers();
    if (!debuggers.isEmpty()) {
      PhpDebuggerInfo debugger = debuggers.get(0);
      if (StringUtil.equals(debugger.getDebugger(), XdebugExtension.INSTANCE.getName())) {
        return XdebugExtension.INSTANCE;
      }
      if (StringUtil.equals(debugger.getDebugger(), ZendDebuggerExtension.INSTANCE.getName())) {
        return ZendDebuggerExtension.INSTANCE;
      }
    }

    return null;
  }

  /**
   * Value object used as the hash key that groups debug servers by debugger extension and
   * path-mapping flag.
   */
  private static final class PhpDebugServerInfo {
    private final @NotNull PhpDebugExtension myExtension;
    private final boolean myWithMappings;

    private PhpDebugServerInfo(@NotNull PhpDebugExtension extension, boolean withMappings) {
      myExtension = extension;
      myWithMappings = withMappings;
    }

    /**
     * Produces the debugger and mapping fields that are appended after the count in the server
     * event.
     */
    public @NotNull List<EventPair<?>> createData() {
      return List.of(
        DEBUGGER_DATA.with(myExtension.getId()),
        WITH_MAPPINGS_DATA.with(myWithMappings)
      );
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpDebugServerInfo that = (PhpDebugServerInfo)o;
      // Two infos are equal only when both the mapping flag and the extension match, which is what
      // merges servers into one count.
      return myWithMappings == that.myWithMappings && Objects.equals(myExtension, that.myExtension);
    }

    @Override
    public int hashCode() {
      // Hashes the same two fields that equals compares, so equal keys land in the same map
      // bucket.
      return Objects.hash(myExtension, myWithMappings);
    }
  }
}
