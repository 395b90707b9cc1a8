/*
 * Debugs a PHP page end to end. PHP's built-in web server with Xdebug serves a temporary folder,
 * and the project gets a server entry and a debug port to match it. Each debugging test starts a
 * run that must halt at a line breakpoint. The shared helper does the setup and hands the project
 * to a Starter, which begins the request in its own way: curl as the browser, an HTTP request run
 * configuration, or the HTTP client's debugger followed by a plain connection. The helper then
 * waits for a suspended session, checks its position, resumes it and stops the server. One further
 * test checks only that a run aimed at an unknown server terminates.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.httpClient.execution.RestClientRequest;
import com.intellij.httpClient.http.request.run.HttpClientRequestProcessHandler;
import com.intellij.ide.browsers.WebBrowser;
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
import com.jetbrains.php.run.httpRequest.PhpHttpRequestDebugRunner;
import com.jetbrains.php.run.httpRequest.PhpHttpRequestRunConfiguration;
import com.jetbrains.php.run.httpRequest.PhpHttpRequestRunConfigurationType;
import com.jetbrains.php.restClient.PhpXDebugHttpRequestDebugger;
import com.jetbrains.php.run.script.PhpScriptRunConfigurationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class PhpWebAppDebugTest {
  /**
   * Binds port 0 so the operating system picks a free port, then closes the socket and returns
   * that port number for the server or for Xdebug to use.
   */
  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Unlike Consumer, its method may throw checked exceptions, which the starters need.
   */
  interface Starter {
    void start(Project project) throws Exception;
  }

  @Test
  void thePageOpenedInTheBrowserIsDebuggedAtItsBreakpoint(@TempDir Path folder) throws Exception {
    // The browser set below runs curl, so the test is skipped where curl is not on the path.
    assumeTrue(PhpScriptRunConfigurationTest.onPath("curl"), "curl is not installed");
    stopsAtTheBreakpointOfThePage(folder, project -> {
      PhpWebAppRunConfiguration configuration = (PhpWebAppRunConfiguration)PhpWebAppRunConfigurationType.getInstance()
        .getConfigurationFactories()[0].createTemplateConfiguration(project);
      // local matches the name the helper gives the server it registers.
      configuration.getSettings().setServerName("local");
      configuration.getSettings().setStartUrl("index.php");
      // curl stands for the browser
      configuration.getSettings().setBrowser(new WebBrowser(UUID.randomUUID(), "curl", "/usr/bin/curl"));
      PhpWebAppDebugRunner runner = new PhpWebAppDebugRunner();
      runner.execute(new ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), runner, configuration, project));
    });
  }

  @Test
  void theHttpRequestSentIsDebuggedAtItsBreakpoint(@TempDir Path folder) throws Exception {
    stopsAtTheBreakpointOfThePage(folder, project -> {
      PhpHttpRequestRunConfiguration configuration = (PhpHttpRequestRunConfiguration)PhpHttpRequestRunConfigurationType.getInstance()
        .getConfigurationFactories()[0].createTemplateConfiguration(project);
      configuration.getSettings().setServerName("local");
      configuration.getSettings().setUrl("index.php");
      PhpHttpRequestDebugRunner runner = new PhpHttpRequestDebugRunner();
      runner.execute(new ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), runner, configuration, project));
    });
  }

  /** A request to a server the project does not have is refused in the console, and its run ends. */
  @Test
  void theRunOfARequestToAnUnknownServerEnds(@TempDir Path folder) throws Exception {
    PluginTestUtil.startApplication();
    Project project = PluginTestUtil.openProject(folder);
    PhpHttpRequestRunConfiguration configuration = (PhpHttpRequestRunConfiguration)PhpHttpRequestRunConfigurationType.getInstance()
      .getConfigurationFactories()[0].createTemplateConfiguration(project);
    configuration.getSettings().setServerName("missing");
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    PhpHttpRequestDebugRunner runner = new PhpHttpRequestDebugRunner();
    // getState and execute are called directly, with no web server and no breakpoint, so this test
    // needs neither PHP nor Xdebug.
    ProcessHandler handler = configuration.getState(executor, new ExecutionEnvironment(executor, runner, configuration, project))
      .execute(executor, runner).getProcessHandler();
    // startNotify starts the handler, and waitFor must then see the run end within 10 seconds.
    handler.startNotify();
    assertTrue(handler.waitFor(10_000));
  }

  /** The HTTP client asks the PHP debugger for a session before it sends a request to debug, and sends the request with
   * the cookie the debugger gives. */
  @Test
  void theHttpClientsRequestIsDebuggedAtItsBreakpoint(@TempDir Path folder) throws Exception {
    stopsAtTheBreakpointOfThePage(folder, project -> {
      RestClientRequest request = new RestClientRequest();
      // startDebugSession adds a cookie to the request, and the test reads the first one to send
      // it itself.
      new PhpXDebugHttpRequestDebugger().startDebugSession(project, request, "127.0.0.1", new HttpClientRequestProcessHandler());
      RestClientRequest.Biscuit cookie = request.biscuits.get(0);
      int port = PhpProjectConfigurationFacade.getInstance(project).findServer("local").getPort();
      // The request runs on another thread because the page stops at the breakpoint. readAllBytes
      // would not return until the session is resumed, and the helper resumes it only after the
      // starter has returned.
      java.util.concurrent.CompletableFuture.runAsync(() -> {
        try {
          java.net.HttpURLConnection connection = (java.net.HttpURLConnection)new java.net.URL("http://127.0.0.1:" + port + "/index.php").openConnection();
          connection.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
          connection.getInputStream().readAllBytes();
        }
        catch (java.io.IOException e) {
          throw new java.io.UncheckedIOException(e);
        }
      });
    });
  }

  /** PHP's built-in web server on this machine serves the folder's page; the run started must stop at the page's breakpoint. */
  private static void stopsAtTheBreakpointOfThePage(Path folder, Starter starter) throws Exception {
    assumeTrue(PhpDebugTest.phpHasXdebug(), "php with Xdebug is not installed");
    PluginTestUtil.startApplication();
    Files.writeString(folder.resolve("index.php"), "<?php\n$name = 'web';\necho 'Hello, ' . $name;\n");
    Project project = PluginTestUtil.openProject(folder);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(folder.resolve("index.php").toString());
    XDebuggerManager.getInstance(project).getBreakpointManager().addLineBreakpoint(PhpLineBreakpointType.getInstance(), file.getUrl(), 2, null);
    // Two ports are needed: Xdebug connects back to the IDE on the first, and the built-in server
    // listens on the second.
    int debugPort = freePort();
    int httpPort = freePort();
    PhpProjectDebugConfiguration.getInstance(project).getState().setXDebugDebugPorts(new ArrayList<>(List.of(debugPort)));
    PhpServer server = new PhpServer("local", "127.0.0.1", httpPort, PhpDebugUtil.XDEBUG_ID, true);
    // The server path and the local path are the same folder, because the built-in server serves
    // the project folder itself.
    server.setMappings(List.of(new PathMappingSettings.PathMapping(folder.toString(), folder.toString())));
    PhpProjectConfigurationFacade.getInstance(project).addServer(server, "local");
    Process web = new ProcessBuilder("php", "-dxdebug.mode=debug", "-dxdebug.client_port=" + debugPort, "-S", "127.0.0.1:" + httpPort,
                                     "-t", folder.toString()).redirectErrorStream(true).start();
    try {
      // Polls every 20 ms for up to 10 seconds until the server accepts a connection. If it never
      // does, the loop simply ends and the start goes ahead.
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
        try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", httpPort)) {
          break;
        }
        catch (java.io.IOException notYet) {
          // the web server is still starting
        }
      }
      starter.start(project);
      XDebugSession session = null;
      // Waits up to 20 seconds for any of the project's debug sessions to become suspended.
      for (long end = System.currentTimeMillis() + 20000; session == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
        session = Arrays.stream(XDebuggerManager.getInstance(project).getDebugSessions()).filter(XDebugSession::isSuspended).findFirst().orElse(null);
      }
      assertEquals(folder.resolve("index.php") + ":3", String.valueOf(session.getCurrentPosition()));
      // Resuming lets the page run to its end. The finally block then stops the server whether or
      // not the checks passed.
      session.resume();
    }
    finally {
      web.destroy();
    }
  }
}
