package com.jetbrains.php.debug.common;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the debug process of a session, by the way the session was started.
 */
public final class PhpDebugProcessFactory {
  private PhpDebugProcessFactory() {
  }

  /**
   * A connection PHP opened on its own (the IDE listens for them), through the server of the given name; one with no
   * server (a script run on this machine from the command line) has its paths taken as the project's local files.
   */
  @NotNull
  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forExternalConnection(@NotNull XDebugSession session,
                                                                                          @Nullable String serverName,
                                                                                          @NotNull PhpDebugDriver<C> driver) {
    Project project = session.getProject();
    // A server name selects that server's mappings; without one, paths are taken as the project's
    // local files.
    PhpDebugStrategy strategy = serverName != null ? new PhpRemoteServerDebugStrategy(project, serverName) : new PhpLocalDebugStrategy(project);
    return new PhpDebugProcess<>(session, driver, strategy, null, false);
  }

  /**
   * A session of a remote-debug or web application run configuration: it takes the connections that
   * arrive for its session id, and maps their files through the server of the given name.
   */
  @NotNull
  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forRemoteDebug(@NotNull XDebugSession session,
                                                                                   @NotNull String sessionId,
                                                                                   @NotNull PhpDebugConnectionManager<C> connectionsManager,
                                                                                   @NotNull String serverName,
                                                                                   @NotNull PhpDebugDriver<C> driver) {
    // Passes no console, unlike forPhpTests and forPhpHttpRequest.
    return new PhpIdeDebugProcess<>(session, sessionId, connectionsManager, driver,
                                    new PhpRemoteServerDebugStrategy(session.getProject(), serverName), null);
  }

  /**
   * A session of a PHP script run configuration: it takes the connections that arrive for its session id, and maps the
   * script's paths to local files through the path processor of the interpreter that runs it.
   */
  @NotNull
  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forPhpScript(@NotNull Project project,
                                                                                 @NotNull XDebugSession session,
                                                                                 @NotNull String sessionId,
                                                                                 @NotNull PhpDebugConnectionManager<C> connectionsManager,
                                                                                 @NotNull PhpDebugDriver<C> driver,
                                                                                 @NotNull PhpCommandLinePathProcessor pathProcessor) {
    // The mapper is made once, here, and every lookup in the session uses it, so mapping changes
    // made after the start are not seen.
    PhpPathMapper pathMapper = pathProcessor.createPathMapper(project);
    // Only getPathMapper is overridden, so the other PhpDebugStrategy defaults apply: error output
    // is printed, a forced break is allowed, the session stops on disconnect, and path-mapping
    // change callbacks are ignored.
    return new PhpIdeDebugProcess<>(session, sessionId, connectionsManager, driver, new PhpDebugStrategy() {
      @Override
      public PhpPathMapper getPathMapper() {
        return pathMapper;
      }
    }, null);
  }

  /**
   * A session of a test run (PHPUnit or another test framework): it takes the connections that arrive for its session id,
   * shows the run in the test console given and maps the test files through the interpreter's path processor.
   */
  @NotNull
  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forPhpTests(@NotNull XDebugSession session,
                                                                                @NotNull String sessionId,
                                                                                @NotNull PhpDebugConnectionManager<C> connectionsManager,
                                                                                @NotNull PhpDebugDriver<C> driver,
                                                                                @NotNull ConsoleView console,
                                                                                @NotNull PhpCommandLinePathProcessor pathProcessor) {
    PhpPathMapper pathMapper = pathProcessor.createPathMapper(session.getProject());
    // As in forPhpScript, but the mapper is made for the session's project.
    return new PhpIdeDebugProcess<>(session, sessionId, connectionsManager, driver, new PhpDebugStrategy() {
      @Override
      public PhpPathMapper getPathMapper() {
        return pathMapper;
      }
    }, console);
  }

  /**
   * A session of an HTTP request run configuration: it takes the connections that arrive for its session id, shows the
   * response in the console given and maps the files through the server of the given name.
   */
  @NotNull
  public static <C extends PhpDebugConnection> PhpDebugProcess<C> forPhpHttpRequest(@NotNull XDebugSession session,
                                                                                      @NotNull String sessionId,
                                                                                      @NotNull PhpDebugConnectionManager<C> connectionsManager,
                                                                                      @NotNull String serverName,
                                                                                      @NotNull ConsoleView console,
                                                                                      @NotNull PhpDebugDriver<C> driver) {
    // The same strategy as forRemoteDebug; only the console given differs.
    return new PhpIdeDebugProcess<>(session, sessionId, connectionsManager, driver,
                                    new PhpRemoteServerDebugStrategy(session.getProject(), serverName), console);
  }
}
