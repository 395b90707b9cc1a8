/*
 * Checks Xdebug settings taken from parsed attributes and turns them into validation messages.
 * parseConfiguration picks a factory by version, and subclasses supply the wording for host, port
 * and connect-back results through the abstract on* hooks. validate adds messages in a fixed
 * order: loaded extension, Zend extension loading, Docker host, host, port, then connect-back. The
 * fields are set once in the constructor and only read afterwards.
 */
package com.jetbrains.php.debug.validation.configuration;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.net.NetUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.validation.configuration.factories.Xdebug2ConfigurationFactory;
import com.jetbrains.php.debug.validation.configuration.factories.Xdebug3ConfigurationFactory;
import com.jetbrains.php.debug.xdebug.XdebugUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

public abstract class XdebugConfiguration extends PhpDebugConfiguration {
  protected static final String XDEBUG_REMOTE_MODE_URL = "https://xdebug.org/docs/all_settings#remote_mode";
  protected static final String XDEBUG_REMOTE_CONNECT_BACK_URL = "https://xdebug.org/docs/all_settings#remote_connect_back";
  protected static final String DBGP = "dbgp";
  /**
   * Ports below this are reported as needing elevated privileges rather than as valid; for example
   * 80 yields the sudo error, while 9000 yields the plain info message.
   */
  private final static int MIN_PORT = 1024;
  protected static final String CONFIGURING_XDEBUG_DOCKER =
    "https://www.jetbrains.com/help/phpstorm/configuring-xdebug.html#configuring-xdebug-docker";

  /**
   * Values are kept as parsed; myPort stays a string so validate can report a non-numeric value
   * instead of failing at construction.
   */
  protected final String myVersion;
  protected final boolean myIsLoadedByZendExtension;
  protected final String myProtocol;
  protected final String myHost;
  protected final String myPort;
  protected final String myLog;
  protected final boolean myIsConnectBack;

  protected XdebugConfiguration(String version,
                                boolean isLoadedByZendExtension,
                                String protocol,
                                String host,
                                String port,
                                String log,
                                boolean isConnectBack) {
    myVersion = version;
    myIsLoadedByZendExtension = isLoadedByZendExtension;
    myProtocol = protocol;
    myHost = host;
    myPort = port;
    myLog = log;
    myIsConnectBack = isConnectBack;
  }

  public static @NotNull
  XdebugConfiguration parseConfiguration(@NotNull Project project, @NotNull Attributes attributes) {
    // Versions of at least 3 go to the factory that needs the project; all other cases use the
    // Xdebug 2 factory.
    if (XdebugUtil.isAtLeastXdebug3(attributes.getValue("version"))) {
      return new Xdebug3ConfigurationFactory(project).parseConfiguration(attributes);
    }
    else {
      return new Xdebug2ConfigurationFactory().parseConfiguration(attributes);
    }
  }

  protected abstract PhpInfoValidationMessage onWrongHostConfigurationAsLocalhost(@Nullable String remoteAddr);

  protected abstract PhpInfoValidationMessage onSuccessfulHostConfiguration();

  /**
   * availableSocket is a port that validate found free; the description offers it in place of
   * myPort.
   */
  protected PhpInfoValidationMessage onBusyPortConfiguration(int availableSocket) {
    String message = PhpBundle.message("connection.port.is.busy", myPort);
    String description = PhpBundle.message("debug.port.is.updated.descr", myPort, availableSocket);
    return PhpInfoValidationMessage.error(message, description);
  }

  protected PhpInfoValidationMessage onNoFreePortsConfiguration() {
    String message = PhpBundle.message("debug.cannot.find.port");
    String description = PhpBundle.message("debug.check.firewall");
    return PhpInfoValidationMessage.error(message, description);
  }

  protected abstract PhpInfoValidationMessage onWrongPortConfiguration(String portInIde, int port, Project project);

  protected abstract PhpInfoValidationMessage onConnectBackEnabled();

  /**
   * Runs two independent checks. An IPv4 myHost that matches none of the IDE's detected addresses
   * gets a recommendation listing those addresses one per line. Host names and non-IPv4 values
   * skip that check and go only through the localhost check that follows.
   */
  protected void validateHost(@NotNull List<PhpInfoValidationMessage> messages, @Nullable String serverHost,
                              @Nullable String remoteAddr) {
    // Detection is synchronous, so this call blocks until the host set is known.
    Set<String> hosts = PhpProjectDebugConfiguration.detectIdeHostsSetSynchronously();
    if (!StringUtil.isEmpty(myHost) &&
        InetAddressUtils.isIPv4Address(myHost) &&
        !hosts.contains(myHost)) {
      messages.add(PhpInfoValidationMessage.recommendation(PhpBundle.message("xdebug.validation.ip.not.found", myHost),
                                                           PhpBundle.message("xdebug.validation.ip.not.found.descr",
                                                                             StringUtil.join(hosts, "\n"))));
    }

    // Without a server host there is nothing to compare against, so the host is reported as fine
    // and the localhost check is skipped.
    if (serverHost == null) {
      messages.add(onSuccessfulHostConfiguration());
      return;
    }

    // Once serverHost is known, an empty myHost adds no host message at all.
    if (StringUtil.isNotEmpty(myHost)) {
      // The server counts as local if either its host name or the client's remote address is
      // loopback. Only a remote server with myHost set to localhost is flagged, because localhost
      // on that machine names the machine itself.
      boolean myLocalServer = isLocalhost(serverHost) || isLocalhost(remoteAddr);
      if (!myLocalServer && isLocalhost(myHost)) {
        messages.add(onWrongHostConfigurationAsLocalhost(remoteAddr));
      }
      else {
        messages.add(onSuccessfulHostConfiguration());
      }
    }
  }

  @Override
  public void validate(@NotNull List<PhpInfoValidationMessage> messages,
                       PhpProjectDebugConfiguration.@Nullable State state,
                       @Nullable String serverHost,
                       @Nullable String remoteAddr,
                       boolean docker,
                       Project project) {
    // The version suffix is added only when known; for example, version 3.1.0 appends " 3.1.0" to
    // the debugger name.
    String name = PhpDebugUtil.getDebuggerNameById("php.debugger.XDebug") + (myVersion == null ? "" : " " + myVersion);
    messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.loaded.debugger.extension", name), null));
    if (!myIsLoadedByZendExtension) {
      String description = getDescription("php.web.server.validation.xdebug.zend.extension.load.description", null);
      messages.add(
        PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.zend.extension.load"), description));
    }

    // The Docker host check is added before the general host check and does not replace it.
    if (docker) {
      validateDockerHost(messages);
    }
    validateHost(messages, serverHost, remoteAddr);
    // Any exception in this block ends in the wrong-format error, including NumberFormatException
    // from a null or non-numeric myPort such as "abc". The connect-back check below still runs in
    // that case.
    try {
      int port = Integer.parseInt(myPort);
      // With saved settings, a port missing from the IDE's port list is reported, and the busy and
      // privilege checks are skipped. portInIde shows the single value from getXDebugDebugPort,
      // while membership is tested against the whole list.
      if (state != null && !state.getXDebugDebugPorts().contains(port)) {
        var portInIde = String.valueOf(state.getXDebugDebugPort());
        messages.add(onWrongPortConfiguration(portInIde, port, project));
      }
      else {
        // isPortBusy returns true when nothing accepts a connection on the port.
        if (isPortBusy(Integer.parseInt(myPort))) {
          int availableSocketPort;
          try {
            availableSocketPort = NetUtils.findAvailableSocketPort();
          }
          catch (IOException e) {
            // Returning here also skips the connect-back message at the end of validate.
            messages.add(onNoFreePortsConfiguration());
            return;
          }
          messages.add(onBusyPortConfiguration(availableSocketPort));
        }
        else {
          if (port < MIN_PORT) {
            String description = PhpBundle.message("php.web.server.validation.xdebug.port.require.sudo.description");
            messages.add(PhpInfoValidationMessage
                           .error(PhpBundle.message("php.web.server.validation.xdebug.port.require.sudo", myPort), description));
          }
          else {
            messages.add(
              PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.port", myPort), null));
          }
        }
      }
    }
    catch (Exception e) {
      messages.add(
        PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.wrong.port.format", myPort), null));
    }

    if (myIsConnectBack) {
      messages.add(onConnectBackEnabled());
    }
  }

  /**
   * Only host names containing "docker" are inspected. The exact name host.docker.internal passes,
   * while any other such name, e.g. docker.local, draws a recommendation with the Docker
   * configuration reference attached.
   */
  private void validateDockerHost(@NotNull List<PhpInfoValidationMessage> messages) {
    if (myHost.contains("docker") && !myHost.equals("host.docker.internal")) {
      messages.add(PhpInfoValidationMessage.recommendation(PhpBundle.message("docker.host.name.error"),
                                                           PhpBundle.message("docker.host.name.error.descr"),
                                                           CONFIGURING_XDEBUG_DOCKER));
    }
  }

  // A successful connection means the IDE is already listening on the port
  private static boolean isPortBusy(int port) {
    // In unit test mode no socket is opened, and the port always counts as not busy.
    if (ApplicationManager.getApplication().isUnitTestMode()) return false;
    try {
      // The socket is closed right away; only whether the connect succeeds matters.
      final Socket ignored = new Socket("localhost", port);
      ignored.close();
      return false;
    }
    catch (IOException ignored) {
      return true;
    }
  }

  /**
   * The returned action appends port to the project's stored Xdebug port list, without checking
   * whether it is already there, and writes the list back through the setter. toString supplies
   * the action's label text.
   */
  protected @NotNull Runnable getChangePortAction(int port, Project project) {
    return new Runnable() {
      @Override
      public void run() {
        PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
        final List<Integer> ports = state.getXDebugDebugPorts();
        ports.add(port);
        state.setXDebugDebugPorts(ports);
      }

      @Override
      public String toString() {
        return PhpBundle.message("add.port.in.ide.settings", port);
      }
    };
  }
}
