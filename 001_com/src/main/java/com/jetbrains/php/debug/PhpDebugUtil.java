package com.jetbrains.php.debug;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.frame.XStackFrame;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;
import com.jetbrains.php.debug.common.PhpDebugRuntimeEnvironment;
import com.jetbrains.php.debug.common.PhpStackFrame;
import com.jetbrains.php.debug.xdebug.XdebugExtension;
import com.jetbrains.php.debug.zend.ZendDebuggerExtension;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the debugger's parts share: the debugger extensions by id, the output encoding, the
 * debugger's notifications, start URLs and the runtime variables of the current session.
 */
public final class PhpDebugUtil {
  /**
   * Ids are compared with equals, and only these two map to an extension.
   */
  public static final String XDEBUG_ID = "php.debugger.XDebug";
  public static final String ZEND_DEBUGGER_ID = "php.debugger.ZendDebugger";
  private static final String NOTIFICATION_GROUP = "PHP Debug";

  private PhpDebugUtil() {
  }

  /**
   * The charset the engine's text (values, output) is decoded with: the project's encoding.
   */
  @NotNull
  public static String getDebugOutputEncoding(@NotNull Project project) {
    return EncodingProjectManager.getInstance(project).getDefaultCharsetName();
  }

  @NotNull
  public static NotificationGroup getNotificationGroup() {
    return NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP);
  }

  /**
   * The extension of the debugger an interpreter names by id; null for an unknown id.
   */
  @Nullable
  public static PhpDebugExtension getDebugExtensionByDebuggerId(@Nullable String debuggerId) {
    // A null id yields null, because equals is called on the constant.
    if (XDEBUG_ID.equals(debuggerId)) return XdebugExtension.INSTANCE;
    if (ZEND_DEBUGGER_ID.equals(debuggerId)) return ZendDebuggerExtension.INSTANCE;
    return null;
  }

  /**
   * The ids of the debuggers phpinfo shows loaded, in its order (a debugger is matched by its extension's name, case aside).
   */
  @NotNull
  public static java.util.Set<String> getLoadedDebuggerIds(@NotNull com.jetbrains.php.config.phpInfo.PhpInfo phpInfo) {
    // A LinkedHashSet keeps phpinfo's order and reports a debugger listed twice only once.
    java.util.Set<String> ids = new java.util.LinkedHashSet<>();
    for (com.jetbrains.php.config.phpInfo.PhpDebuggerInfo debugger : phpInfo.getDebuggers()) {
      String id = getDebuggerId(debugger);
      if (id != null) ids.add(id);
    }
    return ids;
  }

  /**
   * The id of the debugger a phpinfo entry shows (matched by its extension's name, case aside); null for another one.
   */
  @Nullable
  public static String getDebuggerId(@NotNull com.jetbrains.php.config.phpInfo.PhpDebuggerInfo debugger) {
    for (String id : new String[]{XDEBUG_ID, ZEND_DEBUGGER_ID}) {
      // Compared with the extension's name, so "XDEBUG" and "Xdebug" match the same id.
      if (getDebuggerNameById(id).equalsIgnoreCase(debugger.getDebugger())) return id;
    }
    return null;
  }

  @NotNull
  public static String getDebuggerNameById(@NotNull String debuggerId) {
    PhpDebugExtension extension = getDebugExtensionByDebuggerId(debuggerId);
    // An unknown id serves as its own name.
    return extension != null ? extension.getName() : debuggerId;
  }

  @NotNull
  public static List<Ref<String>> wrap(@NotNull java.util.Collection<String> values) {
    // Each value gets its own Ref, in the same order, so the list can be edited element by element
    // and read back with unwrap.
    List<Ref<String>> result = new ArrayList<>(values.size());
    for (String value : values) result.add(Ref.create(value));
    return result;
  }

  @NotNull
  public static List<String> unwrap(@NotNull List<? extends Ref<String>> refs) {
    List<String> result = new ArrayList<>(refs.size());
    for (Ref<String> ref : refs) result.add(ref.get());
    return result;
  }

  /**
   * The variables of the frame the current debug session shows; null when no PHP session is suspended.
   */
  @Nullable
  public static PhpDebugRuntimeEnvironment getCurrentRuntimeEnvironment(@NotNull Project project) {
    XDebugSession session = XDebuggerManager.getInstance(project).getCurrentSession();
    // No session, or a session that is not suspended on a frame, gives null.
    XStackFrame frame = session != null ? session.getCurrentStackFrame() : null;
    // Frames of other languages' sessions also give null.
    return frame instanceof PhpStackFrame ? ((PhpStackFrame<?>)frame).getRuntimeEnvironment() : null;
  }

  /**
   * Shows the script's output, as the engine copies it, in its own console beside the session's one.
   */
  public static void addExternalStdoutTab(@Nullable RunContentDescriptor descriptor, @NotNull ConsoleView console) {
    // With no descriptor the console is neither shown nor registered for disposal, so it stays
    // with the caller.
    if (descriptor == null) return;
    JComponent component = descriptor.getComponent();
    if (component != null) component.add(console.getComponent());
    // The console is disposed with the descriptor even when it had no component to show it in.
    Disposer.register(descriptor, console);
  }

  public static void showWarningNotification(@Nullable Project project, @NotNull String title, @NotNull String message) {
    getNotificationGroup().createNotification(title, message, NotificationType.WARNING).notify(project);
  }

  /**
   * A warning balloon whose links go to the listener (none when it is null).
   */
  public static void showWarningBalloon(@Nullable Project project, @NotNull String title, @NotNull String message,
                                        @Nullable NotificationListener listener) {
    getNotificationGroup().createNotification(title, message, NotificationType.WARNING).setListener(listener).notify(project);
  }

  /**
   * An information balloon whose links go to the listener (none when it is null).
   */
  public static void showInformationBalloon(@Nullable Project project, @NotNull String title, @NotNull String message,
                                            @Nullable NotificationListener listener) {
    getNotificationGroup().createNotification(title, message, NotificationType.INFORMATION).setListener(listener).notify(project);
  }

  public static boolean isXDebug(@Nullable String debuggerId) {
    return XDEBUG_ID.equals(debuggerId);
  }

  public static boolean isZendDebugger(@Nullable String debuggerId) {
    return ZEND_DEBUGGER_ID.equals(debuggerId);
  }

  /**
   * Whether the script the engine runs is the IDE's own phpinfo helper script, which is never debugged.
   */
  public static boolean isHelperScript(@Nullable String remoteFilePath) {
    if (remoteFilePath == null) return false;
    // Cuts after the last '/' or '\', so both Unix and Windows paths work: "C:\tmp\x.php" gives
    // "x.php". With no separator the index is -1 + 1 = 0 and the whole string is the name.
    String name = remoteFilePath.substring(Math.max(remoteFilePath.lastIndexOf('/'), remoteFilePath.lastIndexOf('\\')) + 1);
    return name.equals(PhpExecutionUtil.getHelperScriptFileName(PhpInfoUtil.PHPINFO_HELPER_SCRIPT_NAME));
  }

  /**
   * Whether the remote script, or the local file the server's mappings give for it, is the IDE's phpinfo helper script.
   */
  public static boolean isPhpInfoHelperScript(@NotNull Project project, @Nullable String serverName, @Nullable String remoteFilePath) {
    if (remoteFilePath == null) return false;
    // The name check comes first, so no path mapper is made when the remote path already matches.
    if (isHelperScript(remoteFilePath)) return true;
    VirtualFile local = getLocalFile(project, serverName, remoteFilePath);
    return local != null && isHelperScript(local.getPath());
  }

  /**
   * Whether the remote script (as it is, or as the local file the server's mappings give for it) lies under one of the
   * project's skipped paths.
   */
  public static boolean isUnderSkippedPath(@NotNull Project project, @Nullable String serverName, @Nullable String remoteFilePath) {
    if (remoteFilePath == null) return false;
    List<String> skipped = PhpDebugSkippedPathsConfiguration.getInstance(project).getState().getSkippedFiles();
    // Checked before getLocalFile, so no mapper is made when nothing is skipped.
    if (skipped.isEmpty()) return false;
    VirtualFile local = getLocalFile(project, serverName, remoteFilePath);
    for (String path : skipped) {
      // Not strict, so a path equal to a skipped entry counts too, and a skipped file matches
      // itself. Both the remote path and its mapped local path are tried.
      if (FileUtil.isAncestor(path, remoteFilePath, false) || local != null && FileUtil.isAncestor(path, local.getPath(), false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tells the user that a connection for the script was let go because it is under a skipped path, when they asked to be told.
   */
  public static void notifyAboutSkippedFile(@NotNull Project project, @NotNull String remoteFilePath) {
    // With notification off the connection is dropped silently.
    if (!PhpDebugSkippedPathsConfiguration.getInstance(project).getState().isNotify()) return;
    showWarningNotification(project, PhpBundle.message("debug.skipped.file.title"), PhpBundle.message("debug.skipped.file.message", remoteFilePath));
  }

  @Nullable
  private static VirtualFile getLocalFile(@NotNull Project project, @Nullable String serverName, @NotNull String remoteFilePath) {
    PhpServer server = serverName != null ? PhpProjectConfigurationFacade.getInstance(project).findServer(serverName) : null;
    // No server name, or a name the project has no server for, falls back to the project's own
    // mapper.
    PhpPathMapper mapper = server != null ? PhpPathMapper.create(server) : PhpPathMapper.create(project);
    return mapper.getLocalFile(remoteFilePath);
  }

  /**
   * Tells that the script run with the interpreter never connected to the debugger.
   */
  public static void showFailsToConnectMessage(@NotNull Project project, @NotNull String interpreterName, @Nullable XDebugSession session) {
    showWarningNotification(project, PhpBundle.message("debug.connection.not.established.title"),
                            PhpBundle.message("debug.connection.not.established.message", interpreterName));
  }

  /**
   * "scheme://host[:port]/path"; the port is left out when it is the scheme's default one.
   */
  @NotNull
  public static String createUrl(@NotNull String host, int port, @NotNull String scheme, @Nullable String path) {
    StringBuilder url = new StringBuilder(scheme).append("://").append(host);
    boolean defaultPort = "http".equals(scheme) && port == 80 || "https".equals(scheme) && port == 443;
    // A zero or negative port is left out as well.
    if (port > 0 && !defaultPort) url.append(':').append(port);
    if (path != null && !path.isEmpty()) {
      // The slash is added only when missing; a null or empty path adds no trailing slash.
      if (!path.startsWith("/")) url.append('/');
      url.append(path);
    }
    return url.toString();
  }

  /**
   * Shows the frames and variables of the project's debug sessions again, after a setting that changes what they show.
   */
  public static void rebuildAllDebugViews(@NotNull Project project) {
    for (XDebugSession session : XDebuggerManager.getInstance(project).getDebugSessions()) {
      // Every session of the project is rebuilt, not only PHP ones.
      session.rebuildViews();
    }
  }
}
