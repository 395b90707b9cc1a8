/*
 * Adds Xdebug 2 checks to the shared Xdebug validation, using the xdebug.remote_* option names in
 * its messages. The overridden host, port and connect-back hooks give the Xdebug 2 wording for the
 * parent class's checks. validate runs the parent's checks first, then appends in a fixed order:
 * log, remote enable, autostart, mode and protocol. Every result goes into the caller's list as an
 * info or error message.
 */
package com.jetbrains.php.debug.validation.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.xdebug.XdebugUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Xdebug2Configuration extends XdebugConfiguration {
  private static final String XDEBUG_REMOTE_ENABLE_URL = "https://xdebug.org/docs/all_settings#remote_enable";
  private static final String XDEBUG_REMOTE_HOST_URL = "https://xdebug.org/docs/all_settings#remote_host";
  private static final String XDEBUG_REMOTE_PORT_URL = "https://xdebug.org/docs/all_settings#remote_port";
  private static final String XDEBUG_REMOTE_AUTOSTART_URL = "https://xdebug.org/docs/all_settings#remote_autostart";

  /**
   * Holds the remote_enable, remote_mode and remote_autostart values as they were given to the
   * constructor; the parent keeps the shared settings.
   */
  private final boolean myIsRemoteEnable;
  private final String myMode;
  private final boolean myIsAutostartEnabled;

  public Xdebug2Configuration(String version,
                              boolean isLoadedByZend,
                              String protocol,
                              String host,
                              String port,
                              String log,
                              boolean isConnectBack,
                              boolean isRemoteEnable,
                              String mode,
                              boolean isAutostartEnabled) {
    super(version, isLoadedByZend, protocol, host, port, log, isConnectBack);
    myIsRemoteEnable = isRemoteEnable;
    myMode = mode;
    myIsAutostartEnabled = isAutostartEnabled;
  }

  @Override
  protected PhpInfoValidationMessage onWrongHostConfigurationAsLocalhost(@Nullable String remoteAddr) {
    // The generic host description is always included; when the request's remote address is known,
    // a hint is added that names xdebug.remote_host and that address.
    String message = PhpBundle.message("php.web.server.validation.xdebug.debugger.host.description");
    if (StringUtil.isNotEmpty(remoteAddr)) {
      message += PhpBundle.message("php.web.server.validation.xdebug.debugger.host.remote.addr",
                                   "xdebug.remote_host", remoteAddr);
    }
    // Reported as an error whose title shows the configured host, for example "localhost".
    return PhpInfoValidationMessage
      .error(PhpBundle.message("php.web.server.validation.xdebug.debugger.localhost", myHost), message, XDEBUG_REMOTE_HOST_URL);
  }

  @Override
  protected PhpInfoValidationMessage onSuccessfulHostConfiguration() {
    String message = PhpBundle.message("php.web.server.validation.xdebug.debugger.host.description");
    // Uses the same description as the error case, but as info, so the user still sees which host
    // was accepted.
    return PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.debugger.host", myHost),
                                         message, XDEBUG_REMOTE_HOST_URL);
  }

  @Override
  protected PhpInfoValidationMessage onWrongPortConfiguration(String portInIde, int port, Project project) {
    // The title shows the configured port next to the IDE's port, and the solution names
    // xdebug.remote_port as the option to change.
    final String message = PhpBundle.message("php.web.server.validation.xdebug.wrong.port", myPort, portInIde);
    final String solution = PhpBundle.message("php.web.server.validation.xdebug.wrong.port.description", "xdebug.remote_port");
    // The numeric port and the project are passed on so the error can carry a change-port action.
    return PhpInfoValidationMessage.error(message, solution, XDEBUG_REMOTE_PORT_URL, getChangePortAction(port, project));
  }

  @Override
  protected PhpInfoValidationMessage onConnectBackEnabled() {
    // With connect back on, the message says the remote_host setting is ignored, so the host
    // result above may not apply.
    final String message = PhpBundle.message("php.web.server.validation.xdebug.option.is.ignored.description", "xdebug.remote_host");
    return PhpInfoValidationMessage
      .info(PhpBundle.message("php.web.server.validation.xdebug.option.is.enabled", "Remote connect back"), message,
            "https://xdebug.org/docs/all_settings#remote_connect_back");
  }


  /**
   * Info message with no description; validate adds it only when a log path is set.
   */
  protected PhpInfoValidationMessage onLogEnabled() {
    return PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.xdebug.remote.log", "Remote log", myLog), null);
  }

  @Override
  public void validate(@NotNull List<PhpInfoValidationMessage> messages, PhpProjectDebugConfiguration.@Nullable State state,
                       @Nullable String serverHost, @Nullable String remoteAddr, boolean docker, Project project) {
    // The parent's messages go first in the list, so the Xdebug 2 findings follow them.
    super.validate(messages, state, serverHost, remoteAddr, docker, project);

    if (StringUtil.isNotEmpty(myLog)) {
      messages.add(onLogEnabled());
    }

    // Disabled remote debugging is an error, and the description gives the exact setting to use:
    // xdebug.remote_enable=1.
    if (!myIsRemoteEnable) {
      String message = PhpBundle.message("php.web.server.validation.xdebug.remote.is.not.enable.description",
                                         "xdebug.remote_enable=1");
      messages.add(PhpInfoValidationMessage
                     .error(PhpBundle.message("php.web.server.validation.xdebug.option.is.not.enabled.description", "Remote debug"), message,
                            XDEBUG_REMOTE_ENABLE_URL));
    }
    // Autostart is only reported as info; it does not make the configuration invalid.
    if (myIsAutostartEnabled) {
      String message = PhpBundle.message("php.web.server.validation.xdebug.remote.autostart.description");
      messages.add(PhpInfoValidationMessage
                     .info(PhpBundle.message("php.web.server.validation.xdebug.option.is.enabled", "Remote autostart"), message,
                           XDEBUG_REMOTE_AUTOSTART_URL));
    }

    // The mode must match "req" or "jit" exactly; a null mode, an empty mode or "JIT" falls to the
    // unsupported-mode error below.
    if (StringUtil.equals(myMode, REQ_MODE)) {
      String message = PhpBundle.message("php.web.server.validation.xdebug.remote.mode.req.description");
      messages.add(PhpInfoValidationMessage
                     .info(PhpBundle.message("php.web.server.validation.xdebug.remote.mode.req"), message,
                           "https://xdebug.org/docs/all_settings#remote_mode"));
    }
    else if (StringUtil.equals(myMode, JIT_MODE)) {
      String message = PhpBundle.message("php.web.server.validation.xdebug.remote.mode.jit.description");
      messages.add(PhpInfoValidationMessage
                     .info(PhpBundle.message("php.web.server.validation.xdebug.remote.mode.jit"), message,
                           "https://xdebug.org/docs/all_settings#remote_mode"));
    }
    else {
      String message = PhpBundle.message("php.web.server.validation.xdebug.mode.is.not.supported", myMode);
      messages.add(PhpInfoValidationMessage.error(message, null, "https://xdebug.org/docs/all_settings#remote_mode"));
    }

    // The protocol check runs only when XdebugUtil.isBeforeXdebug29 accepts the version. The
    // comparison ignores case, so "DBGp" passes, while a null or different protocol gives an error
    // naming it.
    if (XdebugUtil.isBeforeXdebug29(myVersion) && !StringUtil.equalsIgnoreCase(myProtocol, "dbgp")) {
      String message = PhpBundle.message("php.web.server.validation.xdebug.protocol.is.not.supported", myProtocol);
      messages.add(PhpInfoValidationMessage.error(message, null));
    }
  }
}
