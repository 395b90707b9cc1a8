/*
 * Checks that a PHP remote-debug run configuration picks up a real Xdebug connection and stops at
 * a line breakpoint. Both tests share one routine. It writes a small script, opens its folder as a
 * project, sets a breakpoint, picks a free port for the IDE to listen on and registers a local
 * server whose paths map to themselves. It then starts the configuration with its debug runner
 * before launching php, so the IDE is already listening when Xdebug connects. Finally it polls for
 * a suspended session, checks where it stopped, resumes, and checks the script's output. The two
 * tests differ only in the IDE key the script sends and in how the configuration is told to accept
 * it.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PluginTestUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugTest;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpLineBreakpointType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PhpRemoteDebugTest {
  @Test
  void aScriptStartedWithTheConfigurationsIdeKeyStopsAtABreakpoint(@TempDir Path folder) throws Exception {
    // The configuration's session id is the same key the script sends, so the connection matches
    // the configuration even with filtering left at its default.
    assertStopsAtTheBreakpoint(folder, "REMOTE_KEY", settings -> settings.setSessionId("REMOTE_KEY"));
  }

  @Test
  void withFilteringOffAScriptStartedWithAnyIdeKeyStopsAtABreakpoint(@TempDir Path folder) throws Exception {
    // the script names no session of the configuration: without filtering its connection is taken all the same
    assertStopsAtTheBreakpoint(folder, "ANY_KEY", settings -> settings.setFilterState(PhpRemoteDebugRunConfiguration.FilterConnections.NOT_FILTER));
  }

  /** Runs the remote debug configuration of server "local", set up by {@code configure}, then a script with that IDE key. */
  private static void assertStopsAtTheBreakpoint(Path folder, String ideKey, Consumer<PhpRemoteDebugRunConfiguration.Settings> configure)
    throws Exception {
    // With no php that has Xdebug, the test is skipped rather than failed.
    assumeTrue(PhpDebugTest.phpHasXdebug(), "php with Xdebug is not installed");
    PluginTestUtil.startApplication();
    Files.writeString(folder.resolve("hello.php"), "<?php\nfunction greet($name) {\n  $greeting = \"Hello, \" . $name;\n  return $greeting;\n}\necho greet(\"world\");\n");
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(folder.resolve("hello.php").toString());
    XDebuggerManager.getInstance(project).getBreakpointManager().addLineBreakpoint(PhpLineBreakpointType.getInstance(), file.getUrl(), 3, null);
    int port;
    // Binding port 0 lets the system pick a free port. The socket is closed at once so that the
    // IDE can bind that port itself.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // The IDE listens for Xdebug on exactly this one port, the same one the script is told to
    // connect to.
    PhpProjectDebugConfiguration.getInstance(project).getState().setXDebugDebugPorts(new ArrayList<>(List.of(port)));
    // the server the scripts run on: this machine, its files where the project has them
    PhpServer server = new PhpServer("local", "localhost", 80, PhpDebugUtil.XDEBUG_ID, true);
    // Mapping the folder to itself makes the file paths Xdebug reports resolve to the project's
    // own files, so the breakpoint is found.
    server.setMappings(List.of(new PathMappingSettings.PathMapping(folder.toString(), folder.toString())));
    PhpProjectConfigurationFacade.getInstance(project).addServer(server, "local");

    PhpRemoteDebugRunConfiguration configuration = (PhpRemoteDebugRunConfiguration)PhpRemoteDebugRunConfigurationType.getInstance()
      .getConfigurationFactories()[0].createTemplateConfiguration(project);
    configuration.getSettings().setServerName("local");
    configure.accept(configuration.getSettings());
    // This throws if the settings are invalid, such as a server name that is not registered,
    // before anything is started.
    configuration.checkConfiguration();
    PhpRemoteDebugDebugRunner runner = new PhpRemoteDebugDebugRunner();
    // The runner must be listening before php starts, since Xdebug connects once, at the start of
    // the request.
    runner.execute(new ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), runner, configuration, project));

    // start_with_request=yes makes Xdebug connect as soon as the script starts, and the idekey
    // value is the key the configuration accepts or filters on.
    Process php = new ProcessBuilder("php", "-dxdebug.mode=debug", "-dxdebug.start_with_request=yes", "-dxdebug.client_port=" + port,
                                     "-dxdebug.idekey=" + ideKey, folder.resolve("hello.php").toString()).redirectErrorStream(true).start();
    try {
      XDebugSession session = null;
      // Polls every 20 ms for up to 20 s. If no session is suspended by then, session stays null
      // and the next line fails with an exception.
      for (long end = System.currentTimeMillis() + 20000; session == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
        session = Arrays.stream(XDebuggerManager.getInstance(project).getDebugSessions()).filter(XDebugSession::isSuspended).findFirst().orElse(null);
      }
      assertEquals(folder.resolve("hello.php") + ":4", String.valueOf(session.getCurrentPosition()));
      session.resume();
      assertTrue(php.waitFor(20, TimeUnit.SECONDS));
      // stderr is merged into stdout, so any PHP warning would also appear in this text and break
      // the equality.
      assertEquals("Hello, world", new String(php.getInputStream().readAllBytes()).trim());
    }
    finally {
      // Destroying the process keeps php from outliving the test when an assertion fails while it
      // is still suspended.
      php.destroy();
    }
  }
}
