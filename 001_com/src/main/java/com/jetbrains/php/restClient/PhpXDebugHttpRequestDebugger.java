/*
 * Lets the HTTP client debug PHP requests through Xdebug. It starts an incoming debug server and
 * registers a session handler whose id becomes the value of an XDEBUG_SESSION cookie added to the
 * outgoing request, so the server's connection reaches that handler. Before returning, it blocks
 * under modal progress until the init callback finishes. It then opens a debugger tab on the UI
 * thread whose process is PhpHttpRequestDebugProcess. Listeners tie the pieces together: stopping
 * the session unregisters the handler, and the end of either the request's handler or the debug
 * handler stops the session.
 */
package com.jetbrains.php.restClient;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.httpClient.RestClientIcons;
import com.intellij.httpClient.execution.RestClientRequest;
import com.intellij.httpClient.http.request.debug.HttpRequestDebugger;
import com.intellij.httpClient.http.request.run.HttpClientRequestProcessHandler;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugStrategy;
import com.jetbrains.php.debug.common.PhpLocalDebugStrategy;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import org.jetbrains.annotations.NotNull;

public final class PhpXDebugHttpRequestDebugger implements HttpRequestDebugger {

  /**
   * Set by the process starter, which runs inside startSessionAndShowTab, but read when that call
   * is made. The tab therefore receives the descriptor from an earlier session, or null on the
   * first one.
   */
  private RunContentDescriptor myRunContentDescriptor;

  private static final String SESSION_COOKIE_NAME = "XDEBUG_SESSION";


  @Override
  public String getPresentableName() {
    return "PHP";
  }

  @Override
  public void startDebugSession(@NotNull final Project project,
                                @NotNull RestClientRequest request,
                                @NotNull final String hostName,
                                @NotNull final HttpClientRequestProcessHandler executeProcessHandler) throws ExecutionException {
    RestClientRequest.Biscuit cookies = startDebugSessionAndCreateCookies(project, hostName, executeProcessHandler);
    // Attaching the cookie to the request makes the server-side debugger connect back under this
    // session id.
    request.biscuits.add(cookies);
  }

  @NotNull
  public RestClientRequest.Biscuit startDebugSessionAndCreateCookies(@NotNull Project project,
                                                                     @NotNull String hostName,
                                                                     @NotNull HttpClientRequestProcessHandler processHandler) throws ExecutionException {
    // The host name doubles as the session name shown on the debugger tab.
    String sessionId = startDebugSession(project, hostName, processHandler);
    RestClientRequest.Biscuit cookie = new RestClientRequest.Biscuit();
    cookie.setName(SESSION_COOKIE_NAME);
    // The value must equal the registered handler's session id, or the incoming connection will
    // not be matched to this session.
    cookie.setValue(sessionId);
    cookie.setPath("/");
    cookie.setDomain(hostName);
    cookie.setDate(-1L);
    return cookie;
  }

  @NotNull
  private String startDebugSession(@NotNull final Project project,
                                   @NotNull @NlsSafe final String sessionName,
                                   @NotNull final HttpClientRequestProcessHandler processHandler) throws ExecutionException {
    // The same id selects the extension here and is handed to the debug process for its server
    // evaluation.
    final String debuggerId = "php.debugger.XDebug";
    PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);
    PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    PhpHttpRequestDebugInitCallback initCallback = new PhpHttpRequestDebugInitCallback();
    final PhpIncomingDebugConnectionServer debugServer = debugExtension.startDebugServer(project, initCallback);
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager).getSessionId();
    // Stands in as the debug session's own process; its termination stops the session through the
    // listener below.
    final ProcessHandler debugProcessHandler = new DefaultDebugProcessHandler();
    ProcessTerminatedListener.attach(debugProcessHandler, project);

    // Blocks the caller under a non-cancellable modal progress until the init callback's wait
    // returns.
    ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> initCallback.waitForInitialization(project),
                                                                      PhpBundle.message("http.client.request.init.debug.connection.title"),
                                                                      false,
                                                                      project);

    // May run later on the UI thread, so the session id can be returned before the session has
    // actually started.
    UIUtil.invokeLaterIfNeeded(() -> {
      try {
        XDebugProcessStarter processStarter = new XDebugProcessStarter() {
          @Override
          @NotNull
          public XDebugProcess start(@NotNull XDebugSession session) {
            session.addSessionListener(new XDebugSessionListener() {
              @Override
              public void sessionStopped() {
                // Frees the handler registration once the session stops, so the id no longer
                // routes connections.
                debugServer.unregisterSessionHandler(sessionId);
              }
            });
            // One listener shared by both handlers, so whichever process ends first stops the
            // session.
            ProcessListener terminateListener = new ProcessListener() {
              @Override
              public void processTerminated(@NotNull ProcessEvent event) {
                session.stop();
              }
            };
            debugProcessHandler.addProcessListener(terminateListener);
            processHandler.addProcessListener(terminateListener);
            PhpDebugDriver driver = debugExtension.getDebugDriver();
            PhpDebugPathExtractor pathExtractor = driver.createPathFromUrlExtractor();
            // Starts with a local strategy; the process may swap in a remote-server strategy once
            // the server name is evaluated.
            PhpDebugStrategy debugStrategy = new PhpLocalDebugStrategy(session.getProject());
            PhpDebugProcess debugProcess =
              new PhpHttpRequestDebugProcess<>(session, sessionId, connectionsManager, driver, debugStrategy,
                                               pathExtractor, debuggerId);
            RunContentDescriptor runContentDescriptor = debugProcess.getRunContentDescriptor();
            if (runContentDescriptor != null) {
              myRunContentDescriptor = runContentDescriptor;
            }
            return debugProcess;
          }
        };
        XDebuggerManager.getInstance(project)
          .startSessionAndShowTab(sessionName, RestClientIcons.Http_requests_run_configuration, myRunContentDescriptor, false,
                                  processStarter);
        // Avoids notifying start twice if the request's handler was already started.
        if (!processHandler.isStartNotified()) {
          processHandler.startNotify();
        }
        debugProcessHandler.startNotify();
      }
      catch (ExecutionException e) {
        // On failure the handler is unregistered and the exception is swallowed, so the caller
        // still gets the session id and sends the cookie.
        debugServer.unregisterSessionHandler(sessionId);
      }
    });
    return sessionId;
  }
}
