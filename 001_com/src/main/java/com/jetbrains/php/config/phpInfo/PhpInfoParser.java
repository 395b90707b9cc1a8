/*
 * Holds the state and lookup keys shared by the HTML and plain-text phpinfo parsers, and selects
 * between them. parse first tries the HTML parser and falls back to the raw text parser when the
 * HTML one returns null. Each subclass fills the instance fields below while it scans, then passes
 * them to getConfiguration. That method builds an Xdebug 3 or Xdebug 2 configuration, or none at
 * all when no version was found. Because parsed values collect in instance fields, each parse runs
 * on a new subclass instance that starts from the defaults.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.validation.configuration.PhpDebugConfiguration;
import com.jetbrains.php.debug.validation.configuration.Xdebug2Configuration;
import com.jetbrains.php.debug.validation.configuration.Xdebug3Configuration;
import com.jetbrains.php.debug.xdebug.XdebugUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhpInfoParser {

  /**
   * These keys are matched against phpinfo key text. The HTML parser compares them for equality,
   * and the raw parser compares by prefix.
   */
  String ZEND_EXTENSION = "Zend Extension";
  String LOADED_CONFIGURATION_FILE = "Loaded Configuration File";
  String ADDITIONAL_INI_FILES_PARSED = "Additional .ini files parsed";

  String CLIENT_PORT = "xdebug.client_port";
  String CLIENT_HOST = "xdebug.client_host";
  String MODE = "xdebug.mode";
  String LOG = "xdebug.log";
  String START_WITH_REQUEST = "xdebug.start_with_request";
  String START_UPON_ERROR = "xdebug.start_upon_error";
  String DISCOVER_CLIENT_HOST = "xdebug.discover_client_host";
  String CLIENT_DISCOVERY_HEADER = "xdebug.client_discovery_header";
  String CLOUD_ID = "xdebug.cloud_id";

  /**
   * phpinfo prints these exact words for an unset directive and a disabled flag. Comparisons are
   * case-sensitive, so "off" would count as on.
   */
  String NO_VALUE = "no value";
  String OFF = "Off";

  /**
   * These are Xdebug 2 directive names, read only when the detected version is below 3.
   */
  String REMOTE_HANDLER = "xdebug.remote_handler";
  String REMOTE_ENABLE = "xdebug.remote_enable";
  String REMOTE_AUTOSTART = "xdebug.remote_autostart";
  String REMOTE_HOST = "xdebug.remote_host";
  String REMOTE_PORT = "xdebug.remote_port";
  String REMOTE_MODE = "xdebug.remote_mode";
  String REMOTE_LOG = "xdebug.remote_log";
  String REMOTE_CONNECT_BACK = "xdebug.remote_connect_back";

  /**
   * The collected results start from these defaults. xDebugVersion stays "UNKNOWN" when no xdebug
   * version is found, and the debug configuration is then skipped.
   */
  String config = null;
  List<String> additionalPhpIni = new ArrayList<>();
  String xDebugVersion = "UNKNOWN";
  boolean isLoadedByZendExtension = false;
  /**
   * Xdebug 2 reads this from remote_handler. Xdebug 3 never sets it, so it stays "dbgp" for that
   * version.
   */
  String protocol = "dbgp";
  String log = "";
  String host = "";
  String port = "";
  String mode = "";
  String startWithRequest = "";
  String startUponError = "";
  boolean isConnectBack = false;
  boolean discoverClientHost = false;
  boolean isRemoteEnabled = false;
  boolean autostartEnabled = false;
  String clientDiscoveryHeader = "";
  String cloudUserId = null;


  /**
   * A null from the HTML parser means the text had no HTML title, so it is treated as plain CLI
   * output instead.
   */
  public UserPhpInfo parse(String text, Project project) {

      UserPhpInfo parse = new PhpInfoHtmlParser().parse(text, project);

      if (parse == null) {
        parse = new PhpInfoRawParser().parse(text, project);
      }

      return parse;
  }

  /**
   * Returns null when xdebug was not detected. Otherwise the version string alone picks the Xdebug
   * 3 or Xdebug 2 shape. Each shape takes only the settings that apply to it: Xdebug 2 ignores the
   * start, discovery and cloud values, and Xdebug 3 ignores the remote-enable and autostart flags.
   */
  @Nullable
  PhpDebugConfiguration getConfiguration(String xDebugVersion,
                                         boolean isLoadedByZendExtension,
                                         String protocol,
                                         String log,
                                         String host,
                                         String port,
                                         String mode,
                                         String startWithRequest,
                                         String startUponError,
                                         boolean isConnectBack,
                                         boolean discoverClientHost,
                                         boolean isRemoteEnabled,
                                         boolean autostartEnabled,
                                         String clientDiscoveryHeader,
                                         String cloudUserId,
                                         Project project) {
    PhpDebugConfiguration configuration;

    // This is the sentinel default from the field above, not a value read from the text.
    if (xDebugVersion.equals("UNKNOWN")) {
      configuration = null;
    }
    else if (XdebugUtil.isAtLeastXdebug3(xDebugVersion)) {

      configuration = new Xdebug3Configuration(project,
                                                  xDebugVersion,
                                                  isLoadedByZendExtension,
                                                  protocol,
                                                  host,
                                                  port,
                                                  log,
                                                  isConnectBack,
                                                  mode,
                                                  startWithRequest,
                                                  startUponError,
                                                  discoverClientHost,
                                                  clientDiscoveryHeader,
                                                  cloudUserId);
    }
    else {
      configuration = new Xdebug2Configuration(xDebugVersion,
                                                  isLoadedByZendExtension,
                                                  protocol,
                                                  host,
                                                  port,
                                                  log,
                                                  isConnectBack,
                                                  isRemoteEnabled,
                                                  mode,
                                                  autostartEnabled);
    }

    return configuration;
  }
}
