/*
 * Registers its events in one statistics group and records them through static event ids; callers
 * reach the shared INSTANCE through getInstance. The session start and end events take their data
 * from a PhpDebugConnectionInfo, written as "name=value" strings. logDebugConfig pairs each
 * printed setting with a name from CONFIG_NAMES by position.
 */
package com.jetbrains.php.debug;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.internal.statistic.utils.StatisticsUploadAssistant;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Usage counter of debug sessions: their start (engine, versions, how the connection came), their
 * end, the engine's configuration and a few debugger UI events.
 */
public final class PhpDebugSessionLogger extends CounterUsagesCollector {
  private static final PhpDebugSessionLogger INSTANCE = new PhpDebugSessionLogger();
  /**
   * The group id and version 1 identify these events in the usage log, and every event below is
   * registered in this group.
   */
  private static final EventLogGroup GROUP = new EventLogGroup("php.debug.session", 1);
  /**
   * Position i names the i-th value passed to logDebugConfig, so reordering this array relabels
   * the logged values.
   */
  private static final String[] CONFIG_NAMES = {"coverage_enable", "profiler_enable", "remote_autostart", "remote_connect_back", "remote_mode"};

  public static final EventId NAVIGATE_LINK_SHOWN = GROUP.registerEvent("navigate.link.shown");
  public static final EventId NAVIGATE_LINK_CLICKED = GROUP.registerEvent("navigate.link.clicked");
  public static final EventId VIRTUAL_FILE_FRAME_EXISTS = GROUP.registerEvent("virtual.file.frame.exists");
  private static final VarargEventId SESSION_STARTED = GROUP.registerVarargEvent("session.started");
  private static final VarargEventId SESSION_ENDED = GROUP.registerVarargEvent("session.ended");
  private static final VarargEventId DEBUG_CONFIG = GROUP.registerVarargEvent("debug.config");

  @NotNull
  public static PhpDebugSessionLogger getInstance() {
    return INSTANCE;
  }

  /**
   * Whether events are recorded at all (usage statistics may be sent).
   */
  public boolean isEnabled() {
    return StatisticsUploadAssistant.isSendAllowed();
  }

  public void logSessionStarted(@NotNull PhpDebugConnectionInfo connection, boolean isExternalConnection, boolean isZeroConfigConnection) {
    // String concatenation turns a null engine version or PHP version into the text "null", for
    // example "engine_version=null".
    SESSION_STARTED.log(List.of("engine=" + connection.getEngineName(), "engine_version=" + connection.getEngineVersion(),
                                "php_version=" + connection.getPhpVersion(), "external=" + isExternalConnection,
                                "zero_config=" + isZeroConfigConnection));
  }

  public void logSessionEnded(@NotNull PhpDebugConnectionInfo connection) {
    SESSION_ENDED.log(List.of("engine=" + connection.getEngineName()));
  }

  /**
   * The values of the engine's settings as the configuration script printed them, in the order of CONFIG_NAMES.
   */
  public void logDebugConfig(@NotNull PhpDebugConnectionInfo connection, String @NotNull [] configurations) {
    List<String> data = new ArrayList<>();
    data.add("engine=" + connection.getEngineName());
    // The loop stops at the shorter of the two arrays: with three values only the first three
    // names are used, and values past the fifth are dropped.
    for (int i = 0; i < configurations.length && i < CONFIG_NAMES.length; i++) {
      data.add(CONFIG_NAMES[i] + "=" + configurations[i]);
    }
    DEBUG_CONFIG.log(data);
  }

  @Override
  public EventLogGroup getGroup() {
    // Returns the same GROUP that the events above were registered in.
    return GROUP;
  }
}
