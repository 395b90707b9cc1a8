/*
 * Accepts an incoming external debugger connection, works out which open project should own it,
 * and then either hands it to the subclass or detaches it. When the connection reports it is
 * connected, the handler initializes it and evaluates a chain of PHP expressions in the debugged
 * process, one asynchronous callback after another. These probes fill one of three bind contexts:
 * server configuration from the PHP_IDE_CONFIG environment variable, web-server name, port and
 * URI, or just the script path. The matching bindToProject overload then picks a listening
 * project, using dialogs on the event dispatch thread when the choice is ambiguous, under a static
 * lock shared by all handlers.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.notification.NotificationListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpDeploymentAwareUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpPathMappingsConverter;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.PhpSshConnection;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDetachReasonMessage;
import com.jetbrains.php.debug.ui.PhpDebugMappingsChooserDialog;
import com.jetbrains.php.debug.ui.PhpDebugProjectChooserDialog;
import com.jetbrains.php.debug.ui.PhpIncomingLocalConnectionDialog;
import com.jetbrains.php.lang.PhpCodeGenerationUtil;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.QueryString;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the project check (canAcceptConnection), the URL-to-path conversion
 * (extractPath) and the final hand-off (handleConnection). The handler drives the binding steps
 * between those three hooks.
 */
public abstract class PhpDebugExternalConnectionHandler<C extends PhpDebugConnection> implements ConnectionListener<C>, Disposable {
  private static final Logger LOG = Logger.getInstance(PhpDebugExternalConnectionHandler.class);
  /**
   * Static, so project selection is serialized across every handler instance. Two connections
   * arriving together cannot show chooser dialogs or register servers at the same time. The thread
   * holding it may block in invokeAndWait while a dialog is open.
   */
  private static final Object ourLock = new Object();
  private final @NotNull C myConnection;
  private final String myDebuggerId;
  private final PhpListeningProjectsProvider myProjectsProvider;

  protected PhpDebugExternalConnectionHandler(@NotNull C connection, @NotNull String debuggerId,
                                              @NotNull PhpListeningProjectsProvider projectsProvider) {
    myConnection = connection;
    myDebuggerId = debuggerId;
    myProjectsProvider = projectsProvider;
    // Registering here makes statusChanged fire from construction on. Each path that finishes
    // binding, detaches or reports an error removes the listener again.
    myConnection.addListener(this);
  }

  protected @NotNull String getDebuggerId() {
    return myDebuggerId;
  }


  @Override
  public void dispose() {

  }

  @Override
  public final void statusChanged(@NotNull final C connection, @NotNull ConnectionStatus status) {
    switch (status) {
      case CONNECTED:
        // Routes each kind of bind context to the bindToProject overload with the same parameter
        // type, always through safeInitialized first.
        BindCallback bindCallback = new BindCallback() {
          @Override
          public void initialized(@NotNull WebServerBindContext bindContext) {
            safeInitialized(bindContext, () -> PhpDebugExternalConnectionHandler.this.bindToProject(bindContext));
          }

          @Override
          public void initialized(@NotNull SimpleBindContext bindContext) {
            safeInitialized(bindContext, () -> PhpDebugExternalConnectionHandler.this.bindToProject(bindContext));
          }

          @Override
          public void initialized(@NotNull EnvBindContext bindContext) {
            safeInitialized(bindContext, () -> PhpDebugExternalConnectionHandler.this.bindToProject(bindContext));
          }

          // Takes the base context type so one check covers all three overloads. A connection
          // whose script is the helper script is detached instead of being bound to a project.
          public void safeInitialized(@NotNull SimpleBindContext bindContext, @NotNull Runnable initialize) {
            String remoteFilePath = bindContext.getRemoteFilePath();
            if (PhpDebugUtil.isHelperScript(remoteFilePath)) {
              // Removing the listener first means a later DISCONNECTED status no longer reaches
              // this handler, so the detach below is not started a second time from statusChanged.
              myConnection.removeListener(PhpDebugExternalConnectionHandler.this);
              myConnection.startDetach(new PhpDetachReasonMessage.FileIsPhpInfoHelperScript(remoteFilePath).getMessage());
            }
            else {
              initialize.run();
            }
          }

          @Override
          public void errorOccurred(@NotNull @Nls String errorTitle, @NotNull @Nls String errorMessage) {
            // The two-argument form is the same error path with no notification listener.
            errorOccurred(errorTitle, errorMessage, null);
          }

          @Override
          public void errorOccurred(@NotNull @Nls String errorTitle, @NotNull @Nls String errorMessage,
                                    @Nullable NotificationListener listener) {
            // Delegates to the overridable handler so subclasses can change how binding errors are
            // reported.
            PhpDebugExternalConnectionHandler.this.onErrorOccurred(errorTitle, errorMessage, listener);
          }
        };

        onConnect(bindCallback);
        break;
      case DISCONNECTED:
        // Stops listening before detaching, as every terminal path here does, and records the
        // connection's file path in the detach reason.
        myConnection.removeListener(this);
        myConnection.startDetach(new PhpDetachReasonMessage.Disconnected(connection.getFilePath()).getMessage());
        break;
      default:
        break;
    }
  }

  /**
   * Shows the warning in the first listening project, or with a null project when none is
   * listening, then detaches with the error title and message as the reason.
   */
  protected void onErrorOccurred(@NotNull @Nls String errorTitle, @NotNull @Nls String errorMessage, @Nullable NotificationListener listener) {
    List<Project> listeningProjects = myProjectsProvider.getListeningProjects();

    Project project = listeningProjects.isEmpty() ? null : listeningProjects.get(0);
    PhpDebugUtil.showWarningBalloon(project, errorTitle, errorMessage, listener);
    myConnection.removeListener(this);
    myConnection.startDetach(new PhpDetachReasonMessage.ErrorOccurred(errorTitle, errorMessage).getMessage());
  }

  /**
   * The probe chain starts only after initialization succeeds. The JIT flag reported here decides
   * later whether a failed PHP_IDE_CONFIG evaluation falls back to plain script binding.
   */
  private void onConnect(final @NotNull BindCallback bindCallback) {
    myConnection.initializeConnection(new PhpDebugProcess.InitializeCallback() {
      @Override
      public void initialized(final boolean isJitMode) {
        isIssetEnvConfig(bindCallback, isJitMode);
      }

      @Override
      public void errorOccurred(@NotNull @Nls String errorTitle, @NotNull @Nls String errorMessage) {
        bindCallback.errorOccurred(errorTitle, errorMessage);
      }
    }, true, true);
  }

  /**
   * Consulted twice for web-server connections: when building the candidate list for a new server,
   * and as a final check on whichever project was selected.
   */
  protected abstract boolean canAcceptConnection(@NotNull Project project, @NotNull String requestUri, @NotNull String remoteFilePath);

  /**
   * Three cases depend on how many listening projects already have a server with this name and
   * port. With none, a dialog configures and registers a new server. With exactly one, that
   * project is used without asking. With several, a chooser dialog picks among them. For example,
   * if only project B defines "site" on port 80, B is bound directly.
   */
  private void bindToProject(@NotNull WebServerBindContext bindContext) {
    String remoteFilePath = bindContext.getRemoteFilePath();
    String serverName = bindContext.getServerName();
    String requestUri = bindContext.getRequestUri();
    int serverPort = bindContext.getServerPort();
    Project selectedProject = null;
    PhpServer selectedServer = null;

    synchronized (ourLock) {
      final List<Project> listeningProjects = myProjectsProvider.getListeningProjects();
      // Copies the list into an array, which resolveInitial takes as its parameter type.
      final Project[] openProjects = listeningProjects.toArray(new Project[0]);

      if (openProjects.length != 0) {
        final Map<Project, PhpServer> map = new HashMap<>();

        for (Project project : openProjects) {
          // Matches on both name and port, so "site":80 and "site":8080 count as different
          // servers.
          PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(serverName, serverPort);
          if (server != null) {
            map.put(project, server);
          }
        }

        if (map.isEmpty()) {
          final Ref<Pair<Project, PhpServer>> ref = new Ref<>();

          // The dialogs must run on the event dispatch thread (resolveInitial asserts it), so this
          // thread blocks until the user answers while it still holds ourLock.
          ApplicationManager.getApplication().invokeAndWait(() -> ref.set(
            resolveInitial(openProjects, remoteFilePath, requestUri, serverName, serverPort)));

          Pair<Project, PhpServer> pair = ref.get();
          if (pair != null) {
            // Registers the new server under the reported name. The next connection from the same
            // host then finds it in the matching loop above and skips the dialog.
            PhpProjectConfigurationFacade.getInstance(pair.getFirst()).addServer(pair.getSecond(), serverName);
            selectedProject = pair.getFirst();
            selectedServer = pair.getSecond();
          }
        }
        // exactly one project has a matching server
        else if (map.size() == 1) {
          // The map has exactly one entry here, so this loop body runs once.
          for (final Iterator<Project> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
            final Project project = iterator.next();
            PhpServer server = map.get(project);
            selectedProject = project;
            selectedServer = server;
          }
        }
        else {
          final Ref<Pair<Project, PhpServer>> ref = new Ref<>();

          ApplicationManager.getApplication().invokeAndWait(() -> ref.set(
            resolveExisted(map, remoteFilePath, requestUri, serverName, serverPort)));

          Pair<Project, PhpServer> pair = ref.get();
          if (pair != null) {
            selectedProject = pair.getFirst();
            selectedServer = pair.getSecond();
          }
        }
      }
    }
    // Stops listening before either the hand-off or the detach, so no further status change
    // re-enters this handler.
    myConnection.removeListener(this);

    // Every branch sets selectedProject and selectedServer together. canAcceptConnection is still
    // checked here, so even an existing matching server can be refused.
    if (selectedProject != null && canAcceptConnection(selectedProject, requestUri, remoteFilePath)) {
      // The server name, not the server object, is what the subclass receives as serverId.
      handleConnection(myConnection, selectedProject, selectedServer.getName());
    }
    else {
      myConnection.startDetach(new PhpDetachReasonMessage.CannotBindConnectionToProject(remoteFilePath).getMessage());
    }
  }


  /**
   * Used when the process shows no web-server or environment data, e.g. a CLI script. One
   * listening project is used as is, several need a user choice, and none means a detach.
   */
  private void bindToProject(@NotNull SimpleBindContext bindContext) {
    String remoteFilePath = bindContext.getRemoteFilePath();
    Project selectedProject = null;
    synchronized (ourLock) {
      final List<Project> listeningProjects = myProjectsProvider.getListeningProjects();

      if (listeningProjects.size() == 1) {
        selectedProject = listeningProjects.get(0);
      }
      else if (listeningProjects.size() > 1) {
        selectedProject = resolveCLI(listeningProjects, remoteFilePath);
      }
    }
    myConnection.removeListener(this);

    if (selectedProject != null) {
      handleConnection(myConnection, selectedProject, null);
    }
    else {
      myConnection.startDetach(new PhpDetachReasonMessage.CannotBindConnectionToProject(remoteFilePath).getMessage());
    }
  }

  /**
   * Callers must pass more than one project. Cancelling the dialog gives null, which leads the
   * caller to detach.
   */
  private @Nullable Project resolveCLI(final @NotNull List<Project> projects, @NotNull String remoteFilePath) {
    assert projects.size() > 1;

    final Ref<Project> ref = new Ref<>();

    // The dialog needs the event dispatch thread. The Ref carries the selection back to the
    // waiting caller thread.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      String clientName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());
      final PhpIncomingLocalConnectionDialog dialog = new PhpIncomingLocalConnectionDialog(clientName, projects, remoteFilePath);
      PhpUiUtil.show(dialog);

      if (dialog.isOK()) {
        ref.set(dialog.getSelectedProject());
      }
      else {
        ref.set(null);
      }
    });

    return ref.get();
  }

  /**
   * The server name comes from the PHP_IDE_CONFIG variable. If exactly one project registers a
   * server with that name, it wins. Otherwise every project that does not ignore this server is a
   * candidate. For example, with A and B both registering "app" and C having no servers, the first
   * list has two entries, so all three become candidates and a dialog opens.
   */
  private void bindToProject(@NotNull EnvBindContext bindContext) {
    String serverName = bindContext.getServerName();
    // getEnv calls initialized only after rejecting a blank server name, so this holds on the
    // normal path.
    assert (!StringUtil.isEmptyOrSpaces(serverName));
    String remoteFilePath = bindContext.getRemoteFilePath();
    Project selectedProject = null;

    synchronized (ourLock) {
      final List<Project> listeningProjects = myProjectsProvider.getListeningProjects();
      List<Project> projectsWithRegisteredServer =
        ContainerUtil.filter(listeningProjects,
                             project -> PhpProjectConfigurationFacade.getInstance(project).findServer(serverName) != null);

      if (projectsWithRegisteredServer.size() == 1) {
        selectedProject = ContainerUtil.getOnlyItem(projectsWithRegisteredServer);
      }
      else {
        List<Project> preferredProjects = ContainerUtil.filter(listeningProjects, project -> !ignoreConnection(project, serverName));
        if (preferredProjects.size() > 1) {
          selectedProject = resolveCLI(preferredProjects, remoteFilePath);
        }
        else {
          // The candidate list has zero or one entries here; getOnlyItem yields null for the empty
          // case, which becomes a detach.
          selectedProject = ContainerUtil.getOnlyItem(preferredProjects);
        }
      }
    }

    myConnection.removeListener(this);
    if (selectedProject != null) {
      handleConnection(myConnection, selectedProject, serverName);
    }
    else {
      myConnection.startDetach(new PhpDetachReasonMessage.CannotBindConnectionToProject(remoteFilePath).getMessage());
    }
  }

  /**
   * True only when the ignore setting is on, the project defines at least one server, and none of
   * them has this name. A project with no servers is never ignored.
   */
  private static boolean ignoreConnection(@NotNull Project project, @Nullable String serverName) {
    PhpProjectConfigurationFacade phpProjectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(project);
    return PhpProjectDebugConfiguration.getInstance(project).getState().isIgnoreConnectionsThroughUnregisteredServers()
           && !phpProjectConfigurationFacade.getServers().isEmpty()
           && phpProjectConfigurationFacade.findServer(serverName) == null;
  }

  /**
   * First probe in the chain. If PHP_IDE_CONFIG is set, the environment context is built;
   * otherwise the chain checks SERVER_NAME. If the evaluation itself fails, a JIT-mode connection
   * falls back to plain script binding, while any other connection reports an error.
   */
  private void isIssetEnvConfig(@NotNull final BindCallback bindCallback, final boolean isJitMode) {
    // PHP's getenv returns false for an unset variable, so this expression is true exactly when
    // the variable exists.
    String issetPhpIdeConfig = "getenv('PHP_IDE_CONFIG')!=false";

    myConnection.evalBoolean(issetPhpIdeConfig, "UTF-8", new PhpDebugProcess.BooleanEvaluateCallback() {
      @Override
      public void evaluated(boolean result) {
        if (result) {
          getEnvContext(bindCallback);
        }
        else {
          isIssetServerName(bindCallback);
        }
      }

      @Override
      public void errorOccurred() {
        if (isJitMode) {
          getSimpleContext(bindCallback);
        }
        else {
          bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                       PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                     PhpBundle
                                       .message("debug.error.cannot.evaluate.expression0",
                                                issetPhpIdeConfig));
        }
      }
    });
  }

  /**
   * Second probe. If SERVER_NAME is set, the web-server context is read; otherwise the chain
   * checks SSH_CONNECTION.
   */
  private void isIssetServerName(@NotNull final BindCallback bindCallback) {
    final String issetServerName = PhpCodeGenerationUtil.generateIssetExpression("$_SERVER['SERVER_NAME']");

    myConnection.evalBoolean(issetServerName, "UTF-8", new PhpDebugProcess.BooleanEvaluateCallback() {
      @Override
      public void evaluated(boolean result) {
        if (result) {
          getWebServerContext(bindCallback);
        }
        else {
          isIssetSshConnection(bindCallback);
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle
                                     .message("debug.error.cannot.evaluate.expression0", issetServerName));
      }
    });
  }

  /**
   * Third probe. If SSH_CONNECTION is set, the session is parsed; otherwise the chain checks
   * SERVER_ADDR.
   */
  private void isIssetSshConnection(@NotNull final BindCallback bindCallback) {
    final String issetSshConnection = PhpCodeGenerationUtil.generateIssetExpression("$_SERVER['SSH_CONNECTION']");

    myConnection.evalBoolean(issetSshConnection, "UTF-8", new PhpDebugProcess.BooleanEvaluateCallback() {
      @Override
      public void evaluated(boolean result) {
        if (result) {
          getSshConnection(bindCallback);
        }
        else {
          isIssetServerAddr(bindCallback);
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle
                                     .message("debug.error.cannot.evaluate.expression0", issetSshConnection));
      }
    });
  }

  /**
   * Treats an SSH session like a web request: the parsed host and port stand in for the server
   * name and port, and the request URI is empty. Binding then matches servers by SSH host and
   * port. If the value cannot be parsed, the connection falls back to plain script binding.
   */
  private void getSshConnection(@NotNull final BindCallback bindCallback) {
    final String serverSshConnectionExpr = "$_SERVER['SSH_CONNECTION']";

    myConnection.evalString(serverSshConnectionExpr, "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        PhpSshConnection connection = PhpSshConnection.parse(result);

        if (connection != null) {
          WebServerBindContext bindContext = new WebServerBindContext();
          bindContext.setServerName(connection.getHost());
          bindContext.setServerPort(connection.getPort());
          bindContext.setRequestUri("");
          bindContext.setRemoteFilePath(extractPath(getConnection().getFilePath()));
          bindCallback.initialized(bindContext);
        }
        else {
          getSimpleContext(bindCallback);
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle
                                     .message("debug.error.cannot.evaluate.expression0", serverSshConnectionExpr));
      }
    });
  }

  /**
   * Last probe. If SERVER_ADDR is also unset, the process is treated as a plain script. If
   * SERVER_ADDR is set while SERVER_NAME is not, the server-name-is-empty error is reported with a
   * URL-opening listener.
   */
  private void isIssetServerAddr(@NotNull final BindCallback bindCallback) {
    final String issetServerAddr = PhpCodeGenerationUtil.generateIssetExpression("$_SERVER['SERVER_ADDR']");

    myConnection.evalBoolean(issetServerAddr, "UTF-8", new PhpDebugProcess.BooleanEvaluateCallback() {
      @Override
      public void evaluated(boolean result) {
        if (!result) {
          getSimpleContext(bindCallback);
        }
        else {
          bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                       PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                     PhpBundle.message("debug.error.server.name.is.empty"),
                                     NotificationListener.URL_OPENING_LISTENER
          );
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),
                                   PhpBundle.message("debug.error.cannot.evaluate.expression0", issetServerAddr));
      }
    });
  }

  /**
   * Turns the connection's file URL into the remote path stored in every bind context. Each
   * context builder calls it before binding.
   */
  protected abstract @NotNull
  String extractPath(final @NotNull String fileUrl);

  private void getEnvContext(@NotNull final BindCallback bindCallback) {
    final EnvBindContext envBindContext = new EnvBindContext();

    envBindContext.setRemoteFilePath(extractPath(getConnection().getFilePath()));
    getEnv(bindCallback, envBindContext);
  }

  /**
   * Reads the variable as a query string and uses its serverName parameter; for example,
   * "serverName=app" gives "app". A blank or missing value is reported as an error and also logged
   * at debug level.
   */
  private void getEnv(@NotNull final BindCallback bindCallback, @NotNull final EnvBindContext bindContext) {
    String getEnvExpr = "getenv('PHP_IDE_CONFIG')";

    myConnection.evalString(getEnvExpr, "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        QueryString queryString = QueryString.parse(result);
        String serverName = queryString.getParameterValue("serverName");

        if (StringUtil.isEmptyOrSpaces(serverName)) {
          String clientName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());
          bindCallback.errorOccurred(PhpBundle
                                       .message("debug.error.cannot.parse.server.name.for.external.connection",
                                                clientName),
                                     PhpBundle
                                       .message("debug.error.cannot.parse.server.name"));
          // The debug log adds the name of the expression whose value failed to parse; the
          // user-facing error above does not include it.
          LOG.debug(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection", clientName) + ": "
                    +
                    PhpBundle
                      .message("validation.cannot.parse.value.of.0", getEnvExpr));
        }
        else {
          bindContext.setServerName(serverName);
          bindCallback.initialized(bindContext);
        }
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),

                                   PhpBundle
                                     .message("debug.error.cannot.evaluate.expression0", getEnvExpr));
      }
    });
  }

  /**
   * Needs no further evaluation: the context holds only the script path, and it is passed on at
   * once.
   */
  private void getSimpleContext(@NotNull final BindCallback bindCallback) {
    final SimpleBindContext simpleBindContext = new SimpleBindContext();

    simpleBindContext.setRemoteFilePath(extractPath(getConnection().getFilePath()));
    bindCallback.initialized(simpleBindContext);
  }

  /**
   * Fills the context in three chained evaluations: name, then port, then URI. Each step sets its
   * field before starting the next. initialized is called only after the URI arrives, so any
   * failure along the way stops binding with an error.
   */
  private void getWebServerContext(@NotNull final BindCallback bindCallback) {
    final WebServerBindContext webServerBindContext = new WebServerBindContext();

    webServerBindContext.setRemoteFilePath(extractPath(getConnection().getFilePath()));
    getServerName(bindCallback, webServerBindContext);
  }

  private void getServerName(@NotNull final BindCallback bindCallback, @NotNull final WebServerBindContext bindContext) {
    String serverNameExpr = "$_SERVER['SERVER_NAME']";

    myConnection.evalString(serverNameExpr, "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        bindContext.setServerName(result);
        getServerPort(bindCallback, bindContext);
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),

                                   PhpBundle
                                     .message("debug.error.cannot.evaluate.expression0", serverNameExpr));
      }
    });
  }

  /**
   * The port arrives as a string and must parse as a decimal integer.
   */
  private void getServerPort(@NotNull final BindCallback bindCallback, @NotNull final WebServerBindContext bindContext) {
    final String serverPortExpr = "$_SERVER['SERVER_PORT']";

    myConnection.evalString(serverPortExpr, "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        int serverPort;
        try {
          // For example, "8080" becomes 8080. An empty or non-numeric value such as "abc" throws,
          // and is reported through the same error as a failed evaluation, which ends the chain.
          serverPort = Integer.parseInt(result);
        }
        catch (NumberFormatException e) {
          errorOccurred();
          return;
        }
        bindContext.setServerPort(serverPort);
        getRequestUri(bindCallback, bindContext);
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),

                                   PhpBundle
                                     .message("debug.error.cannot.evaluate.expression0", serverPortExpr));
      }
    });
  }

  /**
   * Final step of the web-server chain; only here is the completed context handed to the callback.
   */
  private void getRequestUri(@NotNull final BindCallback bindCallback, @NotNull final WebServerBindContext bindContext) {
    String requestUriExpr = "$_SERVER['REQUEST_URI']";

    myConnection.evalString(requestUriExpr, "UTF-8", new PhpDebugProcess.StringEvaluateCallback() {
      @Override
      public void evaluated(@NotNull String result) {
        bindContext.setRequestUri(result);
        bindCallback.initialized(bindContext);
      }

      @Override
      public void errorOccurred() {
        bindCallback.errorOccurred(PhpBundle.message("debug.error.title.cannot.accept.external.0.connection",
                                                     PhpDebugUtil.getDebuggerNameById(getDebuggerId())),

                                   PhpBundle
                                     .message("debug.error.cannot.evaluate.expression0", requestUriExpr));
      }
    });
  }

  protected abstract void handleConnection(@NotNull C connection, @NotNull Project project, @Nullable String serverId);

  /**
   * A mutable holder filled step by step by the probe chain. The getters are declared non-null,
   * but the fields stay null until their setters run, so each builder sets the path before the
   * context reaches a callback.
   */
  protected static class SimpleBindContext {

    private String myRemoteFilePath;


    public @NotNull String getRemoteFilePath() {
      return myRemoteFilePath;
    }

    public void setRemoteFilePath(@NotNull String remoteFilePath) {
      myRemoteFilePath = remoteFilePath;
    }
  }

  /**
   * The port stays 0 until setServerPort runs. Both the web-server chain and the SSH branch set it
   * before calling initialized.
   */
  protected static class WebServerBindContext extends SimpleBindContext {
    private String myServerName;
    private int myServerPort;
    private String myRequestUri;

    public @NotNull String getServerName() {
      return myServerName;
    }

    public void setServerName(@NotNull String serverName) {
      myServerName = serverName;
    }

    public int getServerPort() {
      return myServerPort;
    }

    public void setServerPort(int serverPort) {
      myServerPort = serverPort;
    }


    public @NotNull String getRequestUri() {
      return myRequestUri;
    }

    public void setRequestUri(@NotNull String requestUri) {
      myRequestUri = requestUri;
    }
  }

  /**
   * Carries the server name parsed from PHP_IDE_CONFIG. It is matched by name only, unlike the
   * web-server context, which also matches the port.
   */
  protected static class EnvBindContext extends SimpleBindContext {
    private String myServerName;

    public @NotNull String getServerName() {
      return myServerName;
    }

    public void setServerName(@NotNull String serverName) {
      myServerName = serverName;
    }
  }

  /**
   * The three initialized overloads are chosen by the static type of the context passed in, so
   * each builder calls the one matching what it filled.
   */
  protected abstract static class BindCallback {

    /**
     * @param bindContext closure with debug file path and web server name
     */
    public abstract void initialized(@NotNull WebServerBindContext bindContext);

    /**
     * @param bindContext closure with debug file path and web server config name
     */
    public abstract void initialized(@NotNull EnvBindContext bindContext);

    /**
     * @param bindContext closure with debug file path
     */
    public abstract void initialized(@NotNull SimpleBindContext bindContext);

    /**
     * Used when evaluating an expression fails or a parsed value is unusable. The handler's
     * implementation leads to a warning balloon and a detach.
     */
    public abstract void errorOccurred(@NotNull @Nls String message, @Nls @NotNull String detailedMessage);

    public abstract void errorOccurred(@NotNull @Nls String message, @NotNull @Nls String detailedMessage,
                                       @Nullable final NotificationListener listener);
  }

  /**
   * Must run on the event dispatch thread. The user picks among projects that already have a
   * matching server, and the result pairs that project with its server from the map. Cancelling
   * gives null, which leads to a detach.
   */
  private @Nullable
  Pair<Project, PhpServer> resolveExisted(@NotNull Map<Project, PhpServer> map, @NotNull String remoteFilePath,
                                          @NotNull String requestUri,
                                          @NotNull String serverName, int serverPort) {
    String clientName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());

    ThreadingAssertions.assertEventDispatchThread();

    PhpDebugProjectChooserDialog dialog =
      new PhpDebugProjectChooserDialog(clientName, map, remoteFilePath, serverName, serverPort, requestUri);
    PhpUiUtil.show(dialog);

    if (dialog.isOK()) {
      Project selectedProject = dialog.getSelectedProject();
      return Pair.create(selectedProject, map.get(selectedProject));
    }

    return null;
  }

  /**
   * Runs on the event dispatch thread when no project has a matching server. It keeps the projects
   * that could take the connection, may look for deployment path mappings, and then lets the user
   * configure a new server. Cancelling, or having no candidates, gives null.
   */
  private @Nullable
  Pair<Project, PhpServer> resolveInitial(final Project @NotNull [] openProjects, @NotNull String remoteFilePath,
                                          @NotNull String requestUri,
                                          @NotNull String serverName, int serverPort) {
    String clientName = PhpDebugUtil.getDebuggerNameById(getDebuggerId());

    ThreadingAssertions.assertEventDispatchThread();

    // collect the open projects that can accept the connection
    final List<Project> projects = new ArrayList<>();

    for (Project project : openProjects) {
      // Disposed projects are skipped because their configuration services cannot be queried.
      if (!project.isDisposed()) {
        final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
        // No project matched this name and port, so any registered server means the server is
        // unregistered for this project; with the ignore setting on, the project drops out.
        boolean ignoreUnregisteredServers = state.isIgnoreConnectionsThroughUnregisteredServers() &&
                                            !PhpProjectConfigurationFacade.getInstance(project).getServers().isEmpty();
        if (!ignoreUnregisteredServers && canAcceptConnection(project, requestUri, remoteFilePath)) {
          projects.add(project);
        }
      }
    }

    if (!projects.isEmpty()) {
      List<Project> projectsWithPathMappings = new SmartList<>();
      // The deployment scan needs the deployment plugin. When it is disabled, the mappings list
      // stays empty and the dialog is still shown.
      boolean deploymentEnabled = PhpDeploymentAwareUtil.isDeploymentPluginEnabled();
      if (deploymentEnabled) {

        // calc possible mappings if the deployment plugin is enabled
        ProgressManager.getInstance().runProcessWithProgressSynchronously(
          () -> {
            final WebServerConfig.RemotePath path = new WebServerConfig.RemotePath(remoteFilePath);
            // Kept as a double so the fraction below is not integer division; with 4 projects, i =
            // 2 gives 0.5.
            double total = projects.size();
            for (int i = 0; i < projects.size(); i++) {
              final Project project = projects.get(i);

              List<WebServerConfig> servers = GroupedServersConfigManager.getInstance(project).getFlattenedServers();
              if (!servers.isEmpty()) {
                // try to find deployment mapping automatically
                final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
                // Only projects that opt into detecting mappings from deployment configurations
                // are checked.
                if (state.isDetectPathMappingsFromDeploymentConfigurations()) {
                  ProgressManager.progress(
                    PhpBundle.message("debug.server.detect.path.mappings.from.deployment.progress", project.getName()));
                  ProgressManager.getInstance().getProgressIndicator().setFraction(i / total);
                  boolean hasMappings = hasSuitableMappings(project, servers, path);
                  if (hasMappings) {
                    projectsWithPathMappings.add(project);
                  }
                }
              }
            }
          }, PhpBundle.message("debug.server.detect.path.mappings.from.deployment"), true, null);
      }

      // Receives every candidate project plus the subset that has deployment mappings.
      PhpDebugMappingsChooserDialog dialog = new PhpDebugMappingsChooserDialog(clientName, projects, projectsWithPathMappings,
                                                                               remoteFilePath, serverName, serverPort,
                                                                               getDebuggerId(), requestUri, deploymentEnabled);
      PhpUiUtil.show(dialog);

      if (dialog.isOK()) {
        // create a server for the selected project from the dialog settings
        Project selectedProject = dialog.getSelectedProject();
        // The dialog builds the server from its own settings. The caller then registers it under
        // the reported server name.
        final PhpServer createdServer = dialog.createServer(selectedProject);

        return Pair.create(selectedProject, createdServer);
      }
    }

    return null;
  }

  /**
   * Returns true at the first deployment server whose mappings resolve the remote path to a local
   * file. Returns false when none does, including when the list is empty.
   */
  public static boolean hasSuitableMappings(final @NotNull Project project, final @NotNull List<? extends WebServerConfig> servers,
                                            final @NotNull WebServerConfig.RemotePath path) {
    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    for (WebServerConfig config : servers) {
      final VirtualFile suitableMapping = PhpPathMappingsConverter.findLocalFile(path, config, publishConfig);
      if (suitableMapping != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * The context builders use this to read the connection's file path before calling extractPath.
   */
  public @NotNull C getConnection() {
    return myConnection;
  }
}
