/*
 * Connects Xdebug to the PHP debugger extension point. It supplies the id, the interpreter
 * options, the environment variable and query parameter that start a session, and the driver.
 * Listening servers come from the cloud connection manager when cloud settings are enabled.
 * Otherwise one local server is started for each distinct configured port, wrapped in a composite
 * when there are several. When the configured port cannot be opened, the interpreter variant of
 * startLocalDebugServer picks a free port, appends it to the project's port list, and shows a
 * warning with a copy-to-clipboard action for the matching ini setting.
 */
package com.jetbrains.php.debug.xdebug;

import com.intellij.execution.ExecutionException;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.util.net.NetUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.xdebug.cloud.XdebugCloudSettings;
import com.jetbrains.php.debug.xdebug.cloud.connection.XdebugCloudConnectionManager;
import com.jetbrains.php.debug.xdebug.connection.XdebugCompositeServer;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.connection.XdebugServer;
import com.jetbrains.php.debug.xdebug.connection.XdebugServerConnectionManager;
import com.jetbrains.php.debug.xdebug.debugger.XdebugDriver;
import com.jetbrains.php.debug.xdebug.options.XdebugConfigurationOptionsManager;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.util.QueryString;
import com.jetbrains.php.util.connection.PhpConnectionInitCallback;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugExtension implements PhpDebugExtension {
  /**
   * Shared instance; the class keeps only static constants, so one instance can serve every
   * project.
   */
  public static final XdebugExtension INSTANCE = new XdebugExtension();
  public static final String NAME = "xdebug";

  /**
   * Request parameter added by getDebugQuery, paired with the session id as its value.
   */
  private static final String PARAMETER_XDEBUG_SESSION_START = "XDEBUG_SESSION_START";
  /**
   * Environment variable set by getDebugEnv; Xdebug reads it in the PHP process to get the IDE
   * key.
   */
  private static final String ENV_XDEBUG_CONFIG = "XDEBUG_CONFIG";

  @Override
  @NotNull
  public String getId() {
    return NAME;
  }

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  @NotNull
  public List<PhpConfigurationOption> getDebugConfigurationsOptions(@NotNull Project project, @NotNull String remoteHost, @NotNull PhpInterpreter interpreter) {
    // The options enable Xdebug in request mode "req", send it to the given host, and use the
    // project's primary debug port as the client port.
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    return XdebugConfigurationOptionsManager.getConfigurationOptionsProvider(project, interpreter)
      .enable()
      .addXdebugRemoteMode("req")
      .addXdebugRemotePort(state.getXDebugDebugPort())
      .addXdebugRemoteHost(remoteHost)
      .createXdebugConfigurations();
  }

  @NotNull
  @Override
  public PhpIncomingDebugConnectionServer<XdebugConnection> startDebugServer(@NotNull Project project,
                                                                             @Nullable PhpConnectionInitCallback initCallback) throws ExecutionException {
    final XdebugCloudSettings.State xdebugCloudState = XdebugCloudSettings.getInstance(project).getState();
    // Cloud mode takes priority over local ports. A null callback is replaced by a no-op, so the
    // cloud manager always receives one.
    if (xdebugCloudState.isEnabled()) {
      return XdebugCloudConnectionManager.getInstance().start(xdebugCloudState.getCloudId(), xdebugCloudState.getCloudHost(),
                                                              xdebugCloudState.getCloudPort(), initCallback != null ? initCallback : (request) -> {});
    }

    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
    // Copying into a set drops duplicates, so a port list such as [9003, 9003] starts only one
    // server.
    final Set<Integer> debugPort = new HashSet<>(state.getXDebugDebugPorts());
    // With no ports configured there is nothing to listen on, so the run fails with a message
    // naming the port setting.
    if (debugPort.isEmpty()) {
      throw new ExecutionException(PhpBundle.message("validation.value.is.not.specified.or.invalid", PhpBundle.message("PhpDebugConfigurable.xdebug.debug.port")));
    }
    if (debugPort.size() == 1) {
      return startDebugServer(project, debugPort.iterator().next(), initCallback);
    }

    // several configured ports: listen on each of them
    final List<PhpIncomingDebugConnectionServer<XdebugConnection>> servers = new ArrayList<>();
    // Servers are started one by one; if a later port throws, the servers already started stay in
    // the local list and are not returned.
    for (Integer port : debugPort) {
      servers.add(startDebugServer(project, port, initCallback));
    }
    return new XdebugCompositeServer(servers);
  }

  @NotNull
  @Override
  public PhpIncomingDebugConnectionServer<XdebugConnection> startLocalDebugServer(@NotNull Project project) throws ExecutionException {
    final int debugPort = PhpProjectDebugConfiguration.getInstance(project).getState().getXDebugDebugPort();
    return startDebugServer(project, debugPort, null);
  }

  @NotNull
  @Override
  public PhpIncomingDebugConnectionServer<XdebugConnection> startDebugServer(@NotNull Project project,
                                                                             int port,
                                                                             @Nullable PhpConnectionInitCallback callback) throws ExecutionException {
    // If start throws, the callback is never called. Otherwise it is called right away with null,
    // since a local server has no request to report.
    XdebugServer server = XdebugServerConnectionManager.getInstance().start(port);
    if (callback != null) {
      callback.onInit(null);
    }
    return server;
  }

  @Nullable
  @Override
  public PhpIncomingDebugConnectionServer startLocalDebugServer(@NotNull Project project, @NotNull PhpInterpreter interpreter) {
    try {
      // First tries the configured primary port; only an ExecutionException from it triggers the
      // fallback below.
      return startLocalDebugServer(project);
    }
    catch (ExecutionException ex) {
      final int port;
      try {
        // The free port is only recorded and reported here; no server is started on it in this
        // call.
        port = NetUtils.findAvailableSocketPort();
      }
      catch (IOException ioe) {
        notify(PhpBundle.message("debug.cannot.find.port"), PhpBundle.message("debug.check.firewall"), project);
        return null;
      }

      final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
      final List<Integer> ports = new ArrayList<>(port);
      // The new port is appended after the existing ones, so a list of [9003] becomes [9003,
      // 54321] and the earlier setting is kept.
      ports.addAll(state.getXDebugDebugPorts());
      ports.add(port);
      state.setXDebugDebugPorts(ports);
      // The setting name depends on the interpreter's Xdebug major version. For example,
      // "xdebug.client_port=54321" for version 3, or the combined name for an unknown version.
      final String portSetting = XdebugUtil.getXDebugVersion(interpreter, project).getPortSetting() + "=" + port;
      notify(
        PhpBundle.message("debug.cannot.start.listening.for.connections.from.0", NAME),
        PhpBundle.message("debug.port.is.updated",
                          PhpProjectDebugConfiguration.getInstance(project).getState().getXDebugDebugPort(),
                          port,
                          portSetting),
        project,
        new AnAction(PhpBundle.message("action.copy.to.clipboard.text")) {
          @Override
          public void actionPerformed(final @NotNull AnActionEvent e) {
            // Puts the ini line on the system clipboard so the user can paste it into the PHP
            // configuration.
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(new StringSelection(portSetting), null);
          }
        });
    }

    // Reached only after the fallback ran, so callers get null and must rely on the notification.
    return null;
  }

  private static void notify(final @NotNull @Nls String title,
                             final @Nls @NotNull String text,
                             final @NotNull Project project,
                             final AnAction... anActions) {
    // Warning in the "PhpDebugListener" group; actions are attached in the order given, and none
    // are attached when the varargs are empty.
    Notification notification = new Notification("PhpDebugListener", title, text, NotificationType.WARNING);
    notification.addActions(List.of(anActions));
    Notifications.Bus.notify(notification, project);
  }

  @NotNull
  @Override
  public PhpDebugConnectionManager createDebugConnectionManager() {
    // A new manager is created on each call, so sessions do not share connection state through
    // this method.
    return new PhpDebugConnectionManager<>();
  }

  @NotNull
  @Override
  public PhpDebugDriver getDebugDriver() {
    return XdebugDriver.INSTANCE;
  }

  @NotNull
  @Override
  public Map<String, String> getDebugEnv(@NotNull Project project, boolean breakAtTheFirstLine, @NotNull String sessionId) {
    final Map<String, String> envs = new HashMap<>();
    // Only the IDE key is set; the project and first-line flag are not used. For example, session
    // id "abc" gives XDEBUG_CONFIG=idekey=abc.
    envs.put(ENV_XDEBUG_CONFIG, "idekey=" + sessionId);

    return envs;
  }

  @NotNull
  @Override
  public QueryString getDebugQuery(@NotNull Project project, boolean breakAtFistLine, @NotNull String sessionId) {
    // A single parameter, for example XDEBUG_SESSION_START=abc; the first-line flag does not
    // change the query.
    QueryString queryString = new QueryString();
    queryString.addParameter(PARAMETER_XDEBUG_SESSION_START, sessionId);
    return queryString;
  }
}
