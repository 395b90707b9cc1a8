/*
 * Holds the project's PHP debugger settings and saves them to the workspace file through the
 * platform's PersistentStateComponent contract. The nested State bean carries every flag and port,
 * and its annotated getters decide the XML attribute each one is stored under. getState hands out
 * the live bean and loadState swaps in a new one. getZendDebuggerHost either returns the
 * configured host string or detects local addresses: it gathers loopback, the local host address
 * and every broadcast-capable interface address, scanning on a pooled thread for at most two
 * seconds, and joins them with commas.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ReportValue;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XCollection;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Settings go into the project's workspace file under the element name PhpDebugGeneral, so each
 * value below is read back from there on the next load.
 */
@com.intellij.openapi.components.State(name = "PhpDebugGeneral", storages = @Storage("$WORKSPACE_FILE$"))
public class PhpProjectDebugConfiguration implements PersistentStateComponent<PhpProjectDebugConfiguration.State> {
  private static final Logger LOG = Logger.getInstance(PhpProjectDebugConfiguration.class);

  /**
   * Seeded into every detected host set, so detection returns at least this address even when
   * every lookup fails.
   */
  private static final String LOCALHOST = "127.0.0.1";

  /**
   * Replaced as a whole by loadState, so a State reference fetched before a reload keeps the old
   * values.
   */
  private State myState = new State();

  public static PhpProjectDebugConfiguration getInstance(@NotNull Project project) {
    return project.getService(PhpProjectDebugConfiguration.class);
  }

  /**
   * Returns the live object, not a copy, so calling a setter on the result changes what is saved
   * next.
   */
  @Override
  public @NotNull State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }

  public static class State {
    private boolean mySafeEvaluationMode = true;
    private boolean myImportUseStatementsFromContext = true;
    private boolean myEnableToStringObjectView = true;
    private boolean myEnableNavigateToElementRenderer = true;
    private boolean myShowArrayChildrenInRepl = true;
    private boolean myHideEmptySuperglobals = true;
    private boolean myBreakAtFirstLine = false;
    private boolean myShowUserDefinedConstants = true;
    private boolean myLocalPassConfigurationOptions = true;
    private boolean myIgnoreConnectionsThroughUnregisteredServers = true;
    private boolean myDetectPathMappingsFromDeploymentConfigurations = true;
    private int myMaxSimultaneousConnections = 3;
    private boolean myListeningStarted = false;

    @Attribute("safe_evaluation_mode")
    public boolean isSafeEvaluationMode() {
      return mySafeEvaluationMode;
    }

    public void setSafeEvaluationMode(boolean safeEvaluationMode) {
      mySafeEvaluationMode = safeEvaluationMode;
    }

    @Attribute("import_use_statements")
    public boolean isImportUseStatementsFromContext() {
      return myImportUseStatementsFromContext;
    }

    public void setImportUseStatementsFromContext(boolean importUseStatementsFromContext) {
      myImportUseStatementsFromContext = importUseStatementsFromContext;
    }

    @Attribute("enable_to_string_object_view")
    public boolean isEnableToStringObjectView() {
      return myEnableToStringObjectView;
    }

    public void setEnableToStringObjectView(boolean enableToStringObjectView) {
      myEnableToStringObjectView = enableToStringObjectView;
    }

    /**
     * The stored attribute name must stay spelled exactly as it is, or previously saved values for
     * this flag stop loading.
     */
    @Attribute("show_array_childrent_in_repl")
    public boolean isShowArrayChildrenInRepl() {
      return myShowArrayChildrenInRepl;
    }

    public void setShowArrayChildrenInRepl(boolean showArrayChildrenInRepl) {
      myShowArrayChildrenInRepl = showArrayChildrenInRepl;
    }

    @Attribute("hide_empty_superglobals")
    public boolean isHideEmptySuperglobals() {
      return myHideEmptySuperglobals;
    }

    @Transient
    public boolean isShowEmptySuperglobals() {
      return !myHideEmptySuperglobals;
    }

    public void setHideEmptySuperglobals(boolean hideEmptySuperglobals) {
      myHideEmptySuperglobals = hideEmptySuperglobals;
    }

    /**
     * Writes the same field as setHideEmptySuperglobals with the value inverted: passing true
     * stores false in myHideEmptySuperglobals.
     */
    public void setShowEmptySuperglobals(boolean showEmptySuperglobals) {
      myHideEmptySuperglobals = !showEmptySuperglobals;
    }

    @Attribute("break_at_first_line")
    public boolean isBreakAtFirstLine() {
      return myBreakAtFirstLine;
    }

    public void setBreakAtFirstLine(boolean breakAtFirstLine) {
      myBreakAtFirstLine = breakAtFirstLine;
    }

    @Attribute("local_pass_configuration_options")
    public boolean isLocalPassConfigurationOptions() {
      return myLocalPassConfigurationOptions;
    }

    public void setLocalPassConfigurationOptions(boolean localPassConfigurationOptions) {
      myLocalPassConfigurationOptions = localPassConfigurationOptions;
    }

    @Attribute("ignore_connections_through_unregistered_servers")
    public boolean isIgnoreConnectionsThroughUnregisteredServers() {
      return myIgnoreConnectionsThroughUnregisteredServers;
    }

    public void setIgnoreConnectionsThroughUnregisteredServers(boolean value) {
      myIgnoreConnectionsThroughUnregisteredServers = value;
    }

    @Attribute("show_user_defined_constants")
    public boolean isShowUserDefinedConstants() {
      return myShowUserDefinedConstants;
    }

    public void setShowUserDefinedConstants(boolean value) {
      myShowUserDefinedConstants = value;
    }

    @Attribute("detect_path_mappings_from_deployment_configuration")
    public boolean isDetectPathMappingsFromDeploymentConfigurations() {
      return myDetectPathMappingsFromDeploymentConfigurations;
    }

    public void setDetectPathMappingsFromDeploymentConfigurations(boolean detectPathMappingsFromDeploymentConfigurations) {
      myDetectPathMappingsFromDeploymentConfigurations = detectPathMappingsFromDeploymentConfigurations;
    }

    @ReportValue
    @Attribute("max_simultaneous_connections")
    @Contract(pure = true)
    public int getMaxSimultaneousConnections() {
      return myMaxSimultaneousConnections;
    }

    public void setMaxSimultaneousConnections(int maxSimultaneousConnections) {
      myMaxSimultaneousConnections = maxSimultaneousConnections;
    }


    private boolean myXDebugCanAcceptExternalConnections = true;

    @Attribute("xdebug_debug_can_accept_external_connections")
    public boolean isXDebugCanAcceptExternalConnections() {
      return myXDebugCanAcceptExternalConnections;
    }

    public void setXDebugCanAcceptExternalConnections(boolean XDebugCanAcceptExternalConnections) {
      myXDebugCanAcceptExternalConnections = XDebugCanAcceptExternalConnections;
    }

    /**
     * Single-port attribute that mirrors the first entry of the port list, or -1 when the list is
     * empty. With the default list [9003, 9000] it returns 9003.
     */
    @Attribute("xdebug_debug_port")
    public int getXDebugDebugPort() {
      return !myXDebugDebugPorts.isEmpty() ? myXDebugDebugPorts.get(0) : -1;
    }

    /**
     * Ports of zero or below are ignored. Otherwise the first list entry is replaced, or added if
     * the list is empty: setting 9010 on [9003, 9000] yields [9010, 9000] and keeps the rest.
     */
    public void setXDebugDebugPort(int XDebugDebugPort) {
      if (XDebugDebugPort > 0) {
        if (myXDebugDebugPorts.isEmpty()) {
          myXDebugDebugPorts.add(XDebugDebugPort);
        } else {
          myXDebugDebugPorts.set(0, XDebugDebugPort);
        }
      }
    }

    private static final int DEFAULT_XDEBUG_PORT = 9000;
    private static final int DEFAULT_XDEBUG3_PORT = 9003;
    /**
     * Wrapped in an ArrayList because setXDebugDebugPort calls add and set on it. The 9003 default
     * comes first, so it is the one the single-port getter reports.
     */
    private List<Integer> myXDebugDebugPorts = new ArrayList<>(Arrays.asList(DEFAULT_XDEBUG3_PORT, DEFAULT_XDEBUG_PORT));

    private boolean myXDebugShowAddresses = false;

    /**
     * Stored without a surrounding tag, as one xdebug_debug_ports element per port, each holding a
     * port attribute.
     */
    @Property(surroundWithTag = false)
    @XCollection(elementName = "xdebug_debug_ports", valueAttributeName = "port")
    public List<Integer> getXDebugDebugPorts() {
      return myXDebugDebugPorts;
    }

    /**
     * Keeps the given list itself, and setXDebugDebugPort later calls set or add on it, so the
     * list passed here has to support both.
     */
    public void setXDebugDebugPorts(List<Integer> XDebugDebugPorts) {
      myXDebugDebugPorts = XDebugDebugPorts;
    }

    private boolean myXdebugForceBreakWhenNoPathMapping = true;

    @Attribute("xdebug_force_break_when_no_path_mapping")
    public boolean isXdebugForceBreakWhenNoPathMapping() {
      return myXdebugForceBreakWhenNoPathMapping;
    }

    public void setXdebugForceBreakWhenNoPathMapping(boolean value) {
      myXdebugForceBreakWhenNoPathMapping = value;
    }

    private boolean myXdebugForceBreakWhenOutsideProject = true;

    @Attribute("xdebug_force_break_when_outside_project")
    public boolean isXdebugForceBreakWhenOutsideProject() {
      return myXdebugForceBreakWhenOutsideProject;
    }

    public void setXdebugForceBreakWhenOutsideProject(boolean xdebugForceBreakWhenOutsideProject) {
      myXdebugForceBreakWhenOutsideProject = xdebugForceBreakWhenOutsideProject;
    }

    /**
     * Uses a static constant declared further down. Static finals are set before any instance
     * field initializer runs, so this starts at 10137.
     */
    private int myZendDebuggerDebugPort = DEFAULT_ZEND_DEBUGGER_DEBUG_PORT;

    @Attribute("zd_debug_port")
    public int getZendDebuggerDebugPort() {
      return myZendDebuggerDebugPort;
    }

    public void setZendDebuggerDebugPort(int zendDebuggerDebugPort) {
      myZendDebuggerDebugPort = zendDebuggerDebugPort;
    }

    private boolean myZendDebuggerCanAcceptExternalConnections = true;

    @Attribute("zd_debug_can_accept_external_connections")
    public boolean isZendDebuggerCanAcceptExternalConnections() {
      return myZendDebuggerCanAcceptExternalConnections;
    }

    public void setZendDebuggerCanAcceptExternalConnections(boolean zendDebuggerCanAcceptExternalConnections) {
      myZendDebuggerCanAcceptExternalConnections = zendDebuggerCanAcceptExternalConnections;
    }

    private boolean myZendDebuggerAutoDetectIdeHosts = true;

    @Attribute("zd_debug_auto_detect_ide_hosts")
    public boolean isZendDebuggerAutoDetectHosts() {
      return myZendDebuggerAutoDetectIdeHosts;
    }

    public void setZendDebuggerAutoDetectHosts(boolean zendDebuggerAutoDetectIdeHosts) {
      myZendDebuggerAutoDetectIdeHosts = zendDebuggerAutoDetectIdeHosts;
    }

    /**
     * Empty by default. getZendDebuggerHost returns this string unchanged whenever auto-detection
     * is off.
     */
    private String myZendDebuggerConfiguredIdeHosts = "";

    @Attribute("zd_debug_configured_ide_host")
    public String getZendDebuggerConfiguredHosts() {
      return myZendDebuggerConfiguredIdeHosts;
    }

    public void setZendDebuggerConfiguredHosts(String zendDebuggerConfiguredIdeHosts) {
      myZendDebuggerConfiguredIdeHosts = zendDebuggerConfiguredIdeHosts;
    }

    private boolean myZendDebuggerIgnoreZRaySystemRequests = true;

    @Attribute("zd_debug_ignore_z_ray_system_requests")
    public boolean isZendDebuggerIgnoreZRaySystemRequests() {
      return myZendDebuggerIgnoreZRaySystemRequests;
    }

    public void setZendDebuggerIgnoreZRaySystemRequests(boolean zendDebuggerIgnoreZRaySystemRequests) {
      myZendDebuggerIgnoreZRaySystemRequests = zendDebuggerIgnoreZRaySystemRequests;
    }

    private final static int DEFAULT_ZEND_DEBUGGER_DEBUG_PORT = 10137;
    private final static int DEFAULT_ZEND_DEBUGGER_SETTINGS_BROADCASTING_PORT = 20080;


    /**
     * Starts at the default broadcasting port of 20080 until a stored value replaces it.
     */
    private int myZendDebuggerSettingsBroadcastingPort = DEFAULT_ZEND_DEBUGGER_SETTINGS_BROADCASTING_PORT;

    @Attribute("zd_settings_broadcasting_port")
    public int getZendDebuggerSettingsBroadcastingPort() {
      return myZendDebuggerSettingsBroadcastingPort;
    }

    public void setZendDebuggerSettingsBroadcastingPort(int zendDebuggerSettingsBroadcastingPort) {
      myZendDebuggerSettingsBroadcastingPort = zendDebuggerSettingsBroadcastingPort;
    }

    private boolean myNotifyIfSessionWasFinishedWithoutBeingPaused = true;

    @Attribute("notify_if_session_was_finished_without_being_paused")
    public boolean isNotifyIfSessionWasFinishedWithoutBeingPaused() {
      return myNotifyIfSessionWasFinishedWithoutBeingPaused;
    }

    public void setNotifyIfSessionWasFinishedWithoutBeingPaused(boolean notifyIfSessionWasFinishedWithoutBeingPaused) {
      myNotifyIfSessionWasFinishedWithoutBeingPaused = notifyIfSessionWasFinishedWithoutBeingPaused;
    }

    /**
     * Persisted with the rest of the state, so its last value is restored when the project loads.
     */
    @Attribute("listening_started")
    public boolean isListeningStarted() {
      return myListeningStarted;
    }

    public void setListeningStarted(boolean listeningStarted) {
      myListeningStarted = listeningStarted;
    }

    @Attribute("show_pre_config_in_remote_debug")
    public boolean isShowPreConfigInRemoteDebug() {
      return myShowPreConfigInRemoteDebug;
    }

    public void setShowPreConfigInRemoteDebug(boolean showPreConfigInRemoteDebug) {
      myShowPreConfigInRemoteDebug = showPreConfigInRemoteDebug;
    }

    private boolean myShowPreConfigInRemoteDebug = true;
    private boolean myShowPreConfigInWebPage = true;

    @Attribute("show_pre_config_in_web_page")
    public boolean isShowPreConfigInWebPage() {
      return myShowPreConfigInWebPage;
    }

    public void setShowPreConfigInWebPage(boolean showPreConfigInWebPage) {
      myShowPreConfigInWebPage = showPreConfigInWebPage;
    }

    public boolean isEnableNavigateToElementRenderer() {
      return myEnableNavigateToElementRenderer;
    }

    public void setEnableNavigateToElementRenderer(boolean enableNavigateToElementRenderer) {
      myEnableNavigateToElementRenderer = enableNavigateToElementRenderer;
    }
  }

  /**
   * In auto-detect mode this blocks while interfaces are scanned, for up to about two seconds, and
   * returns the detected addresses joined with commas; otherwise it returns the configured string
   * as is.
   */
  @NotNull
  public String getZendDebuggerHost() {
    final State state = getState();
    return state.isZendDebuggerAutoDetectHosts() ?
           detectIdeHostSynchronously() :
           state.getZendDebuggerConfiguredHosts();
  }

  @NotNull
  public static String detectIdeHostSynchronously() throws ProcessCanceledException {
    return StringUtil.join(detectIdeHostsSetSynchronously(), ",");
  }

  /**
   * Builds the host set in place. The local host lookup runs on the caller's thread, and the
   * interface scan runs on a pooled thread whose result is awaited for two seconds. Every failure
   * path still returns the set gathered up to that point.
   */
  @NotNull
  public static Set<String> detectIdeHostsSetSynchronously() throws ProcessCanceledException {
    // Stop flag shared with the background task; it is set only when waiting fails, so the scan
    // loop quits between interfaces.
    final Ref<Boolean> isFinished = new Ref<>(false);
    final Set<String> hosts = ContainerUtil.newHashSet(LOCALHOST);

    try {
      // getLocalHost can throw UnknownHostException, which skips the interface scan entirely and
      // leaves only loopback plus nothing else.
      hosts.add(InetAddress.getLocalHost().getHostAddress());

      // The scan runs on a pooled thread so that a slow interface enumeration can be abandoned
      // after the two-second wait instead of holding up the caller.
      Set<String> result = ApplicationManager.getApplication().executeOnPooledThread(() -> {
        try {
          Enumeration<NetworkInterface> networkInterfacesEnum = NetworkInterface.getNetworkInterfaces();

          // The flag is checked only between interfaces, so an interface already being read is
          // finished before the loop stops.
          while (networkInterfacesEnum.hasMoreElements() && !isFinished.get()) {
            NetworkInterface netInterface = networkInterfacesEnum.nextElement();
            for (InterfaceAddress ifAddress : netInterface.getInterfaceAddresses()) {
              InetAddress broadcast = ifAddress.getBroadcast();
              // Only addresses with a broadcast address are added; IPv6 addresses have none, so
              // they are never collected here.
              if (broadcast != null) {
                hosts.add(ifAddress.getAddress().getHostAddress());
              }
            }
          }
        }
        catch (Exception e) {
          // Any failure during enumeration is logged rather than thrown, and the hosts found
          // before it are still returned.
          LOG.warn("Unexpected exception while getting local host settings", e);
        }
        // Returns the same shared set the caller created, so the caller's result and this one are
        // one object.
        return hosts;
      }).get(2, TimeUnit.SECONDS);

      return result;
    }
    catch (InterruptedException | ExecutionException | TimeoutException e) {
      isFinished.set(true);
      LOG.warn(e); // stop the background scan and return the hosts collected so far
      return hosts;
    }
    catch (UnknownHostException e) {
      return hosts;
    }
  }
}
