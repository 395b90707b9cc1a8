/*
 * Checks an Xdebug 3 configuration, built from the option values passed to the constructor, and
 * appends errors, info and recommendations to a list the caller supplies. The entry point is
 * validate, which takes one of two paths. The local path runs the inherited checks and then parses
 * the mode, start_with_request and start_upon_error values. The cloud path runs instead when a
 * cloud user id is set or cloud debugging is enabled in the project settings. The overridden hook
 * methods return Xdebug 3 wording and help links for the inherited host, port and connect-back
 * checks. Each parse failure is raised as a private checked exception, and the helpers turn it
 * into an error message instead of stopping validation.
 */
package com.jetbrains.php.debug.validation.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.xdebug.cloud.XdebugCloudSettings;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Xdebug3Configuration extends XdebugConfiguration {
  private static final String XDEBUG3_DEBUG_MODE = "https://3.xdebug.org/docs/all_settings#mode";

  private static final String XDEBUG3_REMOTE_HOST_URL =
    "https://3.xdebug.org/docs/all_settings#client_host";

  private static final String XDEBUG3_REMOTE_PORT_URL =
    "https://3.xdebug.org/docs/all_settings#client_port";

  private static final String XDEBUG3_START_WITH_REQUEST =
    "https://3.xdebug.org/docs/all_settings#start_with_request";
  private static final String XDEBUG3_START_UPON_ERROR =
    "https://3.xdebug.org/docs/all_settings#start_upon_error";

  private static final String XDEBUG3_CLIENT_DISCOVER_HEADER =
    "https://3.xdebug.org/docs/all_settings#client_discovery_header";
  private static final String XDEBUG3_CLIENT_DISCOVER_HOST =
    "https://3.xdebug.org/docs/all_settings#discover_client_host";

  /**
   * Raw comma-separated mode list; parseDebugModes splits it, and validate only asks whether the
   * result contains DEBUG.
   */
  private final String myDebugModes;

  private final String myStartWithRequest;

  private final String myStartUponError;

  /**
   * Together with myClientDiscoveryHeader, decides which of three client-discovery messages
   * validateHost emits.
   */
  private final boolean myIsDiscoverClientHost;
  private final String myClientDiscoveryHeader;

  /**
   * A non-empty value sends validate down the cloud path, where it is also compared with the IDE's
   * cloud id.
   */
  private final String myCloudUserId;
  /**
   * Project whose XdebugCloudSettings are read; validate uses this field instead of its own
   * project parameter.
   */
  private final Project myProject;

  /**
   * Checked exception that carries an unknown value from the enum parse methods to the helpers
   * that report it.
   */
  private static class NotMatchedException extends Exception {
    NotMatchedException(String message) {
      super(message);
    }
  }

  /**
   * Values accepted in the mode list; getOptionName supplies the label used in error text.
   */
  private enum DebugMode {
    OFF, DEVELOP, COVERAGE, DEBUG, GCSTATS, PROFILE, TRACE;

    /**
     * Matching is exact and case-sensitive, so "Debug" throws; parseDebugModes trims each token
     * before calling this.
     */
    static @NotNull DebugMode parse(@NotNull String configStr) throws NotMatchedException {
      if (StringUtil.equals(configStr, "off")) return OFF;
      if (StringUtil.equals(configStr, "develop")) return DEVELOP;
      if (StringUtil.equals(configStr, "coverage")) return COVERAGE;
      if (StringUtil.equals(configStr, "debug")) return DEBUG;
      if (StringUtil.equals(configStr, "gcstats")) return GCSTATS;
      if (StringUtil.equals(configStr, "profile")) return PROFILE;
      if (StringUtil.equals(configStr, "trace")) return TRACE;
      throw new NotMatchedException("Unknown debug mode " + configStr);
    }

    static @NotNull String getOptionName() {
      return "Debug Mode";
    }
  }

  private enum StartWithRequestMode {
    YES, NO, TRIGGER, DEFAULT;

    /**
     * Both "yes" and "1" map to YES and an empty value counts as NO; the comparison is exact, so
     * "Yes" throws.
     */
    static StartWithRequestMode parse(@NotNull String configStr) throws NotMatchedException {
      if (StringUtil.equals(configStr, "yes") || StringUtil.equals(configStr, "1")) return YES;
      if (StringUtil.equals(configStr, "no") || StringUtil.isEmpty(configStr)) return NO;
      if (StringUtil.equals(configStr, "trigger")) return TRIGGER;
      if (StringUtil.equals(configStr, "default")) return DEFAULT;
      throw new NotMatchedException("Unknown start_with_request mode " + configStr);
    }

    static @NotNull String getOptionName() {
      return "Start With Request";
    }
  }

  private enum StartUponErrorMode {
    YES, NO, DEFAULT;

    /**
     * Unlike start_with_request, an empty value here maps to DEFAULT rather than NO.
     */
    static StartUponErrorMode parse(@NotNull String configStr) throws NotMatchedException {
      if (StringUtil.equals(configStr, "yes") || StringUtil.equals(configStr, "1")) return YES;
      if (StringUtil.equals(configStr, "no")) return NO;
      if (StringUtil.equals(configStr, "default") || StringUtil.isEmpty(configStr)) return DEFAULT;
      throw new NotMatchedException("Unknown start_upon_error mode " + configStr);
    }

    static @NotNull String getOptionName() {
      return "Start Upon Error";
    }
  }

  public Xdebug3Configuration(@NotNull Project project,
                              String version,
                              boolean isLoadedByZendExtension,
                              String protocol,
                              String host,
                              String port,
                              String log,
                              boolean isConnectBack,
                              String debugModes,
                              String startWithRequest,
                              String startUponError,
                              boolean idDiscoverClientHost,
                              String clientDiscoveryHeader,
                              String cloudUserId
  ) {
    super(version, isLoadedByZendExtension, protocol, host, port, log, isConnectBack);

    myDebugModes = debugModes;
    myStartWithRequest = startWithRequest;
    myStartUponError = startUponError;
    myIsDiscoverClientHost = idDiscoverClientHost;
    myClientDiscoveryHeader = clientDiscoveryHeader;
    myCloudUserId = cloudUserId;
    myProject = project;
  }

  @Override
  protected PhpInfoValidationMessage onWrongHostConfigurationAsLocalhost(@Nullable String remoteAddr) {
    String details = PhpBundle.message("php.web.server.validation.xdebug.debugger.host.description");

    if (StringUtil.isNotEmpty(remoteAddr)) {
      details += PhpBundle.message("php.web.server.validation.xdebug.debugger.host.remote.addr", "xdebug.client_host", remoteAddr);
    }

    // The title names myHost, and the details always begin with the general host description.
    return PhpInfoValidationMessage.error(
      PhpBundle.message("php.web.server.validation.xdebug.debugger.localhost", myHost),
      details,
      XDEBUG3_REMOTE_HOST_URL
    );
  }

  @Override
  protected PhpInfoValidationMessage onSuccessfulHostConfiguration() {
    String description = PhpBundle.message("php.web.server.validation.xdebug.debugger.host.description");
    return PhpInfoValidationMessage.info(
      PhpBundle.message("php.web.server.validation.xdebug.debugger.host", myHost),
      description,
      XDEBUG3_REMOTE_HOST_URL
    );
  }

  @Override
  protected PhpInfoValidationMessage onWrongPortConfiguration(String portInIde, int port, Project project) {
    // The message names both the configured port and the IDE's port; the attached action from
    // getChangePortAction is built from the int port argument.
    String message = PhpBundle.message("php.web.server.validation.xdebug.wrong.port", myPort, portInIde);
    String description = PhpBundle.message("php.web.server.validation.xdebug.wrong.port.description", "xdebug.client_port");
    return PhpInfoValidationMessage.error(message, description, XDEBUG3_REMOTE_PORT_URL, getChangePortAction(port, project));
  }

  @Override
  protected PhpInfoValidationMessage onConnectBackEnabled() {
    // Reported as info rather than error; the description key is filled with xdebug.client_host as
    // the option it describes.
    String description = PhpBundle.message("php.web.server.validation.xdebug.option.is.ignored.description", "xdebug.client_host");
    return PhpInfoValidationMessage.info(
      PhpBundle.message("php.web.server.validation.xdebug.option.is.enabled", "Remote connect back"),
      description,
      "https://xdebug.org/docs/all_settings#remote_connect_back"
    );
  }

  /**
   * Called by validate whenever myLog is non-empty, before either path is chosen; it carries no
   * description or help link.
   */
  protected PhpInfoValidationMessage onLogEnabled() {
    return PhpInfoValidationMessage.info(
      PhpBundle.message("php.web.server.validation.xdebug.remote.log", "Log", myLog),
      null
    );
  }

  @Override
  protected void validateHost(@NotNull List<PhpInfoValidationMessage> messages, @Nullable String serverHost, @Nullable String remoteAddr) {
    // The header case is tested first, so discovery with a header gets the header-specific text.
    // Discovery without a header gets the generic discovery info, and disabled discovery gets a
    // recommendation instead of info.
    if (myIsDiscoverClientHost && StringUtil.isNotEmpty(myClientDiscoveryHeader)) {
      String description = PhpBundle.message("php.web.server.validation.xdebug3.discover.client.with.discover.header",
                                             myClientDiscoveryHeader);
      messages.add(PhpInfoValidationMessage.info(
        PhpBundle.message("php.web.server.validation.xdebug3.discover.client.message"),
        description,
        XDEBUG3_CLIENT_DISCOVER_HEADER
      ));
    }
    else if (myIsDiscoverClientHost) {
      String description = PhpBundle.message("php.web.server.validation.xdebug3.discover.client");
      messages.add(PhpInfoValidationMessage.info(
        PhpBundle.message("php.web.server.validation.xdebug3.discover.client.message"),
        description,
        XDEBUG3_CLIENT_DISCOVER_HOST
      ));
    }
    else {
      String description = PhpBundle.message("php.web.server.validation.xdebug3.discover.client");
      messages.add(PhpInfoValidationMessage.recommendation(
        PhpBundle.message("php.web.server.validation.xdebug3.discover.client.no"),
        description,
        XDEBUG3_CLIENT_DISCOVER_HOST
      ));
    }

    // The discovery message is added before the inherited host checks, so it comes ahead of their
    // messages in the list.
    super.validateHost(messages, serverHost, remoteAddr);
  }

  private List<DebugMode> parseDebugModes(@NotNull List<PhpInfoValidationMessage> messages) {
    List<DebugMode> debugModes = new ArrayList<>();

    // String.split drops trailing empty strings but keeps the others. So "debug,develop," gives
    // two tokens, while "debug,,develop" yields an empty middle token that fails to parse. Tokens
    // are trimmed, so "debug, develop" parses.
    for (String s : myDebugModes.split(",")) {
      try {
        debugModes.add(DebugMode.parse(s.trim()));
      }
      catch (NotMatchedException e) {
        // One error per unknown token, each quoting the whole raw setting rather than the bad
        // token, so "foo,bar" adds two identical errors. The loop goes on, so valid tokens are
        // still collected.
        messages.add(PhpInfoValidationMessage.error(
          PhpBundle.message("php.web.server.validation.xdebug3.option.in.invalid.mode", DebugMode.getOptionName(), myDebugModes),
          null
        ));
      }
    }

    return debugModes;
  }

  private @Nullable StartWithRequestMode parseStartWithRequest(@NotNull List<PhpInfoValidationMessage> messages) {
    // A null return tells validate that the value was not recognised; the error for it has already
    // been added.
    StartWithRequestMode startWithRequestMode = null;
    try {
      startWithRequestMode = StartWithRequestMode.parse(myStartWithRequest);
    }
    catch (NotMatchedException e) {
      String description = PhpBundle
        .message("php.web.server.validation.xdebug.option.is.not.enabled.description", StartWithRequestMode.getOptionName());
      messages.add(PhpInfoValidationMessage.error(
        PhpBundle.message("php.web.server.validation.xdebug3.option.in.invalid.mode", StartWithRequestMode.getOptionName(),
                          myStartWithRequest),
        description,
        XDEBUG3_START_WITH_REQUEST
      ));
    }

    return startWithRequestMode;
  }

  private @Nullable StartUponErrorMode parseStartUponError(@NotNull List<PhpInfoValidationMessage> messages) {
    StartUponErrorMode startUponErrorMode = null;
    try {
      // Same pattern as parseStartWithRequest: null means unrecognised, and an error with the
      // start_upon_error help link has been appended.
      startUponErrorMode = StartUponErrorMode.parse(myStartUponError);
    }
    catch (NotMatchedException e) {
      String description =
        PhpBundle.message("php.web.server.validation.xdebug.option.is.not.enabled.description", StartUponErrorMode.getOptionName());
      messages.add(PhpInfoValidationMessage.error(
        PhpBundle.message("php.web.server.validation.xdebug3.option.in.invalid.mode", StartUponErrorMode.getOptionName(),
                          myStartUponError),
        description,
        XDEBUG3_START_UPON_ERROR
      ));
    }

    return startUponErrorMode;
  }

  @Override
  public void validate(@NotNull List<PhpInfoValidationMessage> messages,
                       PhpProjectDebugConfiguration.@Nullable State state,
                       @Nullable String serverHost,
                       @Nullable String remoteAddr,
                       boolean docker, Project project) {
    // The log message is added on both paths, ahead of everything else.
    if (StringUtil.isNotEmpty(myLog)) {
      messages.add(onLogEnabled());
    }

    // The local path runs only when php.ini has no cloud id and cloud debugging is off in the IDE.
    // Either one alone sends validation to the cloud checks.
    if (StringUtil.isEmpty(myCloudUserId) && !XdebugCloudSettings.getInstance(myProject).getState().isEnabled()) {
      super.validate(messages, state, serverHost, remoteAddr, docker, myProject);

      List<DebugMode> debugModes = parseDebugModes(messages);
      // Only DEBUG counts here; "develop,profile" parses cleanly but still produces the error that
      // debugging is not enabled.
      boolean isDebugSwitchedOn = debugModes.contains(DebugMode.DEBUG);
      if (!isDebugSwitchedOn) {
        String description =
          PhpBundle.message("php.web.server.validation.xdebug.remote.is.not.enable.description", "xdebug.mode=debug");
        messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug.remote.is.not.enable"),
                                                    description,
                                                    XDEBUG3_DEBUG_MODE));
      }

      StartWithRequestMode startWithRequestMode = parseStartWithRequest(messages);
      // Info is reported for any recognised value, including "no", and it quotes the raw string.
      if (startWithRequestMode != null) {
        String description = PhpBundle.message("php.web.server.validation.xdebug3.start.with.request.description");
        String message = PhpBundle
          .message("php.web.server.validation.xdebug3.option.is.enabled.message", StartWithRequestMode.getOptionName(), myStartWithRequest);
        messages.add(PhpInfoValidationMessage.info(message, description, XDEBUG3_START_WITH_REQUEST));
      }

      StartUponErrorMode startUponErrorMode = parseStartUponError(messages);
      if (startUponErrorMode != null) {
        String description = PhpBundle.message("php.web.server.validation.xdebug3.start.upon.error.description");
        messages.add(PhpInfoValidationMessage.info(
          PhpBundle.message("php.web.server.validation.xdebug3.option.is.enabled.message", StartUponErrorMode.getOptionName(), myStartUponError),
          description,
          XDEBUG3_START_UPON_ERROR
        ));
      }

      // Example: mode "debug" with start_with_request "trigger" adds info about the emulated "req"
      // mode. If start_upon_error is "yes", the "jit" message below is added as well.
      if (isDebugSwitchedOn && startWithRequestMode == StartWithRequestMode.TRIGGER) {
        String description = PhpBundle.message("php.web.server.validation.xdebug3.remote.mode.emulation.description", "req");
        messages.add(PhpInfoValidationMessage.info(
          PhpBundle.message("php.web.server.validation.xdebug3.remote.mode.emulation.message", "req"),
          description,
          "https://xdebug.org/docs/all_settings#remote_mode"
        ));
      }

      if (isDebugSwitchedOn && startUponErrorMode == StartUponErrorMode.YES) {
        String description = PhpBundle.message("php.web.server.validation.xdebug3.remote.mode.emulation.description", "jit");
        messages.add(PhpInfoValidationMessage.info(
          PhpBundle.message("php.web.server.validation.xdebug3.remote.mode.emulation.message", "jit"),
          description,
          "https://xdebug.org/docs/all_settings#remote_mode"
        ));
      }
    }
    else /* --- Xdebug Cloud --- */ {
      doValidationOfXdebugCloud(state, messages);
    }
  }

  /**
   * Runs when php.ini sets a cloud id or the IDE has cloud debugging enabled. It checks, in order,
   * external connections, which side is missing a cloud id, and whether the two ids match.
   */
  private void doValidationOfXdebugCloud(PhpProjectDebugConfiguration.@Nullable State state, @NotNull List<PhpInfoValidationMessage> messages) {
    // 1. Validation "xdebug.can_accept_external_connections=yes"
    if (state != null && !state.isXDebugCanAcceptExternalConnections()) {
      // Skipped entirely when no state is supplied.
      messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug3.cloud" +
                                                                    ".xdebug.doesnt.accept.connections" +
                                                                    ".message")
                                                  ,null));
    }

    // 2. Validation "xdebug.cloud_id" is enabled which matches the "Cloud Id" from Xdebug Cloud settings
    // 2.1. Check if php.ini has ini-directive cloud_id and if Xdebug Cloud is enabled
    if (!StringUtil.isEmpty(myCloudUserId) && !XdebugCloudSettings.getInstance(myProject).getState().isEnabled()) {
      // The two branches report the two one-sided cases. When php.ini has an id and the IDE has
      // cloud debugging enabled, this step adds nothing.
      messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug3.cloud.xdebug.disabled.message"), null));
    }
    else if (StringUtil.isEmpty(myCloudUserId) && XdebugCloudSettings.getInstance(myProject).getState().isEnabled()) {
      // The description suggests adding xdebug.cloud_id to php.ini, and getDescriptionByMessage
      // wraps it for the message.
      String description = getDescriptionByMessage(PhpBundle.message(
                                                    "php.web.server.validation.xdebug.remote.is.not.enable.description",
                                                    "xdebug.cloud_id=<YourCloudID>")
                                                  , null);

      messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web.server.validation.xdebug3.cloud.php.ini.xdebug.disabled.message")
                                                  , description));
    }

    // 2.2. Validate Cloud Id between IDE and php.ini
    String ideCloudId = XdebugCloudSettings.getInstance(myProject).getState().getCloudId();
    // Runs whatever step 2.1 found. For example, a php.ini id "abc" and an IDE id "xyz" report a
    // mismatch, passing the IDE id before the php.ini id to the description text.
    if (!myCloudUserId.equals(ideCloudId)) {
      String description = getDescriptionByMessage(PhpBundle.message("php.web" +
                                                                    ".server.validation.xdebug3.cloud.xdebug.wrong.cloud.id.description",
                                                                    ideCloudId, myCloudUserId), null);
      messages.add(PhpInfoValidationMessage.error(PhpBundle.message("php.web" +
                                                                     ".server.validation.xdebug3.cloud.xdebug.wrong.cloud.id.message")
                                                 , description));
    }
    else {
      // Matching ids give an info confirmation with no description.
      messages.add(PhpInfoValidationMessage.info(PhpBundle.message("php.web" +
                                                                    ".server.validation.xdebug3.cloud.xdebug.correct.cloud.id.message")
                                                , null));
    }
  }
}
