/*
 * Connects Zend Debugger to the PHP debug framework. It starts the server that takes incoming
 * debugger connections on the project's configured port, and it returns the shared driver. It also
 * builds the query strings that ask a PHP script to open a debug or coverage session back to the
 * IDE. Port and host are read from the project's debug configuration on each call rather than
 * cached, so a settings change applies to the next session. Each query string is delivered as the
 * single QUERY_STRING entry of a fresh environment map.
 */
package com.jetbrains.php.debug.zend;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerServer;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerServerConnectionManager;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerDriver;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.util.QueryString;
import com.jetbrains.php.util.connection.PhpConnectionInitCallback;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerExtension implements PhpDebugExtension {

  /**
   * The class holds no per-instance state, since every method works only from its arguments and
   * the project's configuration, so one shared instance serves all callers.
   */
  public static final @NotNull ZendDebuggerExtension INSTANCE = new ZendDebuggerExtension();

  public static final String ID = "ZendDebugger";
  public static final String NAME = "Zend Debugger";

  private static final String ZEND_DEBUGGER_ALLOW_HOSTS = "zend_debugger.allow_hosts";
  private static final String ZEND_DEBUGGER_ENABLE_COVERAGE = "zend_debugger.enable_coverage";
  private static final String ENV_QUERY_STRING = "QUERY_STRING";

  @Override
  public @NotNull String getId() {
    return ID;
  }

  @Override
  public @NotNull String getName() {
    return NAME;
  }

  @Override
  public @NotNull List<PhpConfigurationOption> getDebugConfigurationsOptions(@NotNull Project project, @NotNull String remoteHost,
                                                                             @NotNull PhpInterpreter interpreter) {
    // The same configured host value is sent as the allow_hosts option here and as debug_host in
    // both query strings below, so the two always agree.
    String allowedHosts = PhpProjectDebugConfiguration.getInstance(project).getZendDebuggerHost();
    return List.of(new PhpConfigurationOption(ZEND_DEBUGGER_ALLOW_HOSTS, allowedHosts));
  }

  @Override
  public @NotNull PhpIncomingDebugConnectionServer startDebugServer(@NotNull Project project, @Nullable PhpConnectionInitCallback callback)
    throws ExecutionException {
    PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    // The state must not be null. With assertions disabled, a null state fails instead with a
    // NullPointerException on the next line.
    assert state != null;
    int debugPort = state.getZendDebuggerDebugPort();
    // Delegates to the port overload, so both entry points share one startup path.
    return startDebugServer(project, debugPort, callback);
  }

  @Override
  public @NotNull PhpIncomingDebugConnectionServer startLocalDebugServer(@NotNull Project project) throws ExecutionException {
    PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    assert state != null;
    int debugPort = state.getZendDebuggerDebugPort();
    // Behaves the same as the callback variant, but passes no callback, so nothing is notified
    // when the server is up.
    return startDebugServer(project, debugPort, null);
  }

  @Override
  public @NotNull PhpIncomingDebugConnectionServer startDebugServer(@NotNull Project project,
                                                                    int port,
                                                                    @Nullable PhpConnectionInitCallback callback)
    throws ExecutionException {

    // If start throws ExecutionException, the exception propagates and the callback below is never
    // invoked.
    ZendDebuggerServer server = ZendDebuggerServerConnectionManager.getInstance().start(port);
    if (callback != null) {
      // The callback receives null and only signals that the server is ready to accept
      // connections.
      callback.onInit(null);
    }
    return server;
  }

  @Override
  public @NotNull PhpDebugConnectionManager createDebugConnectionManager() {
    return new PhpDebugConnectionManager<>();
  }

  @Override
  public @NotNull PhpDebugDriver getDebugDriver() {
    return ZendDebuggerDriver.INSTANCE;
  }

  @Override
  public @NotNull Map<String, String> getDebugEnv(@NotNull Project project, boolean breakAtTheFirstLine, @NotNull String sessionId) {
    Map<String, String> envParams = new HashMap<>();
    // The map always holds exactly one entry. Its value is the debug query rendered through
    // QueryString.toString().
    envParams.put(ENV_QUERY_STRING, getDebugQuery(project, breakAtTheFirstLine, sessionId).toString());
    return envParams;
  }

  @Override
  public @NotNull QueryString getDebugQuery(@NotNull Project project, boolean breakAtFistLine, @NotNull String sessionId) {
    QueryString queryString = new QueryString();
    PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    assert state != null;
    int debugPort = state.getZendDebuggerDebugPort();
    // The parameters are added in a fixed order, and the port and session id are rendered as plain
    // strings. For example, port 10137 becomes debug_port with the value "10137".
    queryString.addParameter("start_debug", "1");
    queryString.addParameter("send_sess_end", "1");

    queryString.addParameter("debug_start_session", "1");
    queryString.addParameter("debug_session_id", sessionId);
    queryString.addParameter("debug_port", String.valueOf(debugPort));
    queryString.addParameter("debug_host", PhpProjectDebugConfiguration.getInstance(project).getZendDebuggerHost());
    // When not breaking at the first line, debug_stop is left out entirely rather than sent as 0.
    if (breakAtFistLine) {
      queryString.addParameter("debug_stop", "1");
    }
    return queryString;
  }

  public static @NotNull Map<String, String> getCoverageEnv(@NotNull Project project, @NotNull String sessionId) {
    Map<String, String> envParams = new HashMap<>();
    // Works the same way as getDebugEnv, but carries the coverage query instead of the debug
    // query.
    envParams.put(ENV_QUERY_STRING, getCoverageQuery(project, sessionId).toString());
    return envParams;
  }

  private static @NotNull QueryString getCoverageQuery(@NotNull Project project, @NotNull String sessionId) {
    QueryString queryString = new QueryString();
    PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    assert state != null;
    int debugPort = state.getZendDebuggerDebugPort();
    queryString.addParameter("start_debug", "1");
    // Unlike the debug query, this one also adds start_profile, send_debug_header, no_remote and
    // debug_coverage, and it never adds debug_stop.
    queryString.addParameter("start_profile", "1");
    queryString.addParameter("send_debug_header", "1");
    queryString.addParameter("no_remote", "1");
    queryString.addParameter("send_sess_end", "1");

    queryString.addParameter("debug_start_session", "1");
    queryString.addParameter("debug_session_id", sessionId);
    queryString.addParameter("debug_port", String.valueOf(debugPort));
    queryString.addParameter("debug_host", PhpProjectDebugConfiguration.getInstance(project).getZendDebuggerHost());
    queryString.addParameter("debug_coverage", "1");
    return queryString;
  }

  public static @NotNull List<PhpConfigurationOption> getCoverageConfigurationsOptions() {
    // The value is the int 1, unlike the allow-hosts option, which passes the configured host
    // string. The returned list has exactly one element.
    return Collections.singletonList(new PhpConfigurationOption(ZEND_DEBUGGER_ENABLE_COVERAGE, 1));
  }
}
