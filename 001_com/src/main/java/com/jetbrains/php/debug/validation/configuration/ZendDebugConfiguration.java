/*
 * Checks Zend Debugger settings parsed from attribute values and reports them as validation
 * messages. parseConfiguration maps the enable attribute to a remote-exposure mode and keeps host
 * and deny_hosts as raw strings. validate then adds messages for the loaded extension, the host,
 * any denied hosts and the exposure mode, in that order. It ignores the saved IDE state and the
 * docker flag it receives.
 */
package com.jetbrains.php.debug.validation.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

public class ZendDebugConfiguration extends PhpDebugConfiguration {
  private ExposeRemotely myRemoteMode;
  private String myHost;
  private String myDenyHosts;

  /**
   * Each mode lists the raw setting values that select it; NEVER has none, so it is reached only
   * as the fallback in getInstance.
   */
  private enum ExposeRemotely {
    ALWAYS("always", List.of("always", "1")),
    ALLOWED_HOSTS("allowed hosts only", List.of("allowed_hosts", "2")),
    NEVER("never", List.of());

    private final String myPresentableName;
    private final List<String> myKeys;

    ExposeRemotely(@NotNull String name, @NotNull List<String> keys) {
      myPresentableName = name;
      myKeys = keys;
    }

    public @NotNull String getPresentableName() {
      return myPresentableName;
    }

    /**
     * Matching is case-insensitive across every mode's keys; for example, "ALLOWED_HOSTS" or "2"
     * gives ALLOWED_HOSTS. Null, empty or unmatched input such as "0" gives NEVER.
     */
    public static ExposeRemotely getInstance(@Nullable String inputKey) {
      if (StringUtil.isNotEmpty(inputKey)) {
        for (ExposeRemotely option : values()) {
          for (String optionKey : option.myKeys) {
            if (optionKey.equalsIgnoreCase(inputKey)) {
              return option;
            }
          }
        }
      }
      return NEVER;
    }
  }

  /**
   * Missing attributes leave myHost and myDenyHosts null, which validate tolerates. myRemoteMode
   * is never null because getInstance falls back to NEVER.
   */
  public static @NotNull ZendDebugConfiguration parseConfiguration(@NotNull Attributes attributes) {
    ZendDebugConfiguration configuration = new ZendDebugConfiguration();
    configuration.myRemoteMode = ExposeRemotely.getInstance(attributes.getValue("enable"));
    configuration.myHost = attributes.getValue("host");
    configuration.myDenyHosts = attributes.getValue("deny_hosts");
    return configuration;
  }

  @Override
  public void validate(@NotNull List<PhpInfoValidationMessage> messages, PhpProjectDebugConfiguration.@Nullable State state,
                       @NotNull String serverHost, @Nullable String remoteAddr, boolean docker, Project project) {
    String name = PhpDebugUtil.getDebuggerNameById("php.debugger.ZendDebugger");
    messages.add(
      PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.loaded.debugger.extension", name), null));
    // The server counts as local when either the server host or the client address is loopback.
    boolean myLocalServer = isLocalhost(serverHost) || isLocalhost(remoteAddr);

    // The localhost error and the host info are exclusive; only this check trims the host, and a
    // null or empty host produces neither message.
    if (!myLocalServer && myHost != null && isLocalhost(myHost.trim())) {
      String description = PhpBundle.message("php.web.server.validation.zend.debugger.localhost.description");
      messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.zend.debugger.localhost"), description));
    }
    else if (StringUtil.isNotEmpty(myHost)) {
      messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web.server.validation.zend.debugger.host", myHost), null));
    }

    // Any non-empty deny_hosts value is reported as an error, with the raw list in the message.
    if (StringUtil.isNotEmpty(myDenyHosts)) {
      String message = PhpBundle.message("php.web.server.validation.zend.debugger.deny.host", myDenyHosts);
      messages.add(PhpInfoValidationMessage
                     .error(message, PhpBundle.message("php.web.server.validation.zend.debugger.deny.host.description")));
    }

    String message = PhpBundle.message("php.web.server.validation.zend.expose.remotely", myRemoteMode.getPresentableName());
    // NEVER is the only mode reported as an error; the other two are info, each with its own
    // description.
    messages.add(
      PhpInfoValidationMessage.message(myRemoteMode == ZendDebugConfiguration.ExposeRemotely.NEVER
                                       ? PhpInfoValidationMessage.MessageType.ERROR
                                       : PhpInfoValidationMessage.MessageType.INFO, message,
                                       getDescription(myRemoteMode)));
  }

  private static @NotNull @Nls String getDescription(@NotNull ZendDebugConfiguration.ExposeRemotely mode) {
    // The switch expression covers every mode, so adding a mode will not compile until a key is
    // added here.
    String key = switch (mode) {
      case ALWAYS -> "php.web.server.validation.zend.expose.remotely.always.description";
      case ALLOWED_HOSTS -> "php.web.server.validation.zend.expose.remotely.allowed.hosts.description";
      case NEVER -> "php.web.server.validation.zend.expose.remotely.never.description";
    };
    return PhpBundle.message(key);
  }
}
