/*
 * Per-project service that turns listening for external debug connections on and off. Starting
 * opens Xdebug servers (the cloud connection or the configured local ports) and the Zend Debugger
 * debug and settings-broadcasting servers, as the project state enables them. It registers itself
 * as a listener on each server it opens and records each one in myServerConnectionList. isStarted
 * means that list is non-empty, and the persisted listeningStarted flag is rewritten from it after
 * starting, stopping and server status changes. Failures are shown as warning notifications, and
 * doSwitch publishes StateChangedListener events so observers can refresh.
 */
package com.jetbrains.php.debug.listener;

import com.intellij.execution.ExecutionException;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.messages.Topic;
import com.intellij.util.net.NetUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.connection.PhpDebugServer;
import com.jetbrains.php.debug.xdebug.XdebugExtension;
import com.jetbrains.php.debug.xdebug.cloud.XdebugCloudSettings;
import com.jetbrains.php.debug.xdebug.cloud.connection.XdebugCloudConnectionManager;
import com.jetbrains.php.debug.xdebug.connection.XdebugExternalConnectionsProjectManager;
import com.jetbrains.php.debug.xdebug.connection.XdebugServerConnectionManager;
import com.jetbrains.php.debug.zend.ZendDebuggerExtension;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerExternalConnectionsProjectManager;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerServerConnectionManager;
import com.jetbrains.php.debug.zend.settingsBroadcasting.ZendDebuggerBroadcastingServer;
import com.jetbrains.php.debug.zend.settingsBroadcasting.ZendDebuggerBroadcastingServerConnectionManager;
import com.jetbrains.php.util.connection.ServerConnection;
import com.jetbrains.php.util.connection.ServerConnectionListener;
import com.jetbrains.php.util.connection.ServerConnectionStatus;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import static com.jetbrains.php.PhpBundle.message;

public class PhpDebugExternalConnectionsAccepter implements ServerConnectionListener<ServerConnection>, Disposable {

  public static final String NOTIFICATION_ID = "PhpDebugListener";
  private final List<ServerConnection> myServerConnectionList = new ArrayList<>();

  private final Object myLock = new Object();
  private final Project myProject;
  private final PhpProjectDebugConfiguration myProjectDebugConfiguration;
  /**
   * Set by dispose so that statusChanged stops writing the persisted flag while the service is
   * shutting down.
   */
  private volatile boolean isDisposing = false;

  public interface StateChangedListener {
    Topic<StateChangedListener> TOPIC = Topic.create("stateChanged", StateChangedListener.class);

    void stateChanged();
  }

  public PhpDebugExternalConnectionsAccepter(@NotNull Project project) {
    myProject = project;
    myProjectDebugConfiguration = PhpProjectDebugConfiguration.getInstance(project);

    //Make sure the external connection project managers are initialized
    XdebugExternalConnectionsProjectManager.getInstance(myProject);
    ZendDebuggerExternalConnectionsProjectManager.getInstance(myProject);
  }

  public static PhpDebugExternalConnectionsAccepter getInstance(Project project) {
    return project.getService(PhpDebugExternalConnectionsAccepter.class);
  }

  /**
   * Starts listening only if the saved state says it was on and nothing is running yet, and
   * publishes a state change only in that case.
   */
  void restoreListeningState() {
    PhpProjectDebugConfiguration.State state = myProjectDebugConfiguration.getState();
    synchronized (myLock) {
      if (state.isListeningStarted() && !isStarted()) {
        start();
        myProject.getMessageBus().syncPublisher(StateChangedListener.TOPIC).stateChanged();
      }
    }
  }

  public void doSwitch() {
    synchronized (myLock) {
      if (isStarted()) {
        stop();
      }
      else {
        start();
      }
    }
    // Published after the lock is released, whichever way the toggle went.
    myProject.getMessageBus().syncPublisher(StateChangedListener.TOPIC).stateChanged();
  }

  private void start() {
    PhpProjectDebugConfiguration.State state = myProjectDebugConfiguration.getState();
    if (state.isXDebugCanAcceptExternalConnections()) {
      XdebugCloudSettings.State cloudState = XdebugCloudSettings.getInstance(myProject).getState();
      if (cloudState.isEnabled()) {
        try {
          // With cloud enabled, the cloud connection is used instead of the local Xdebug ports.
          // Errors reported later through the callback produce a notification only when they are
          // non-empty.
          start(XdebugCloudConnectionManager.getInstance().start(cloudState.getCloudId(),
                                                                 cloudState.getCloudHost(),
                                                                 cloudState.getCloudPort(), (error) -> {
                                                                   if (StringUtil.isNotEmpty(error)) {
                                                                     notify(message("xdebug.cloud.cannot.connect"), error);
                                                                   }
                                                                 }));
        }
        catch (ExecutionException e) {
          notify(message("xdebug.cloud.cannot.connect"), e.getMessage());
        }
      }
      else {
        connectToXDebugPort(state);
      }
    }

    if (state.isZendDebuggerCanAcceptExternalConnections()) {
      int zendDebuggerDebugPort = state.getZendDebuggerDebugPort();
      try {
        // Zend Debugger servers are started independently of Xdebug, so a failure here does not
        // undo Xdebug listening.
        start(ZendDebuggerServerConnectionManager.getInstance().start(zendDebuggerDebugPort));
      }
      catch (ExecutionException e) {
        notify(message("debug.cannot.start.listening.for.connections.from.0", ZendDebuggerExtension.INSTANCE.getName()), e.getMessage());
      }

      try {
        int settingsBroadcastingPort = state.getZendDebuggerSettingsBroadcastingPort();
        // The broadcasting server receives both its own port and the Zend debug port; its failure
        // is reported separately from the debug server's.
        start(ZendDebuggerBroadcastingServerConnectionManager.getInstance()
                .start(myProject, settingsBroadcastingPort, zendDebuggerDebugPort));
      }
      catch (ExecutionException e) {
        notify(message("debug.cannot.start", ZendDebuggerBroadcastingServer.getDescriptiveNameText()), e.getMessage());
      }
    }

    // Saves whether at least one server was started; if every start failed, the flag becomes
    // false.
    state.setListeningStarted(isStarted());
  }

  private void connectToXDebugPort(PhpProjectDebugConfiguration.State state) {
    // The set removes duplicate ports, so busyPorts is compared against the number of distinct
    // ports; ports [9003, 9003] count as one.
    Set<Integer> xDebugDebugPorts = new HashSet<>(state.getXDebugDebugPorts());
    int busyPorts = 0;

    for (Integer port : xDebugDebugPorts) {
      try {
        start(XdebugServerConnectionManager.getInstance().start(port));
      }
      catch (ExecutionException e) {
        busyPorts++;
      }
    }

    // Applies only when every distinct port failed. With an empty port list both sides are 0, so a
    // free port is still searched for and added.
    if (busyPorts == xDebugDebugPorts.size()) {
      int availableSocketPort;
      try {
        availableSocketPort = NetUtils.findAvailableSocketPort();
      }
      catch (IOException e) {
        notify(message("debug.cannot.find.port"), message("debug.check.firewall"));
        return;
      }

      List<Integer> ports = state.getXDebugDebugPorts();
      // Appends the found port to the saved port list and writes the list back, so the next start
      // tries it as well.
      ports.add(availableSocketPort);
      state.setXDebugDebugPorts(ports);

      notify(message("debug.cannot.start.listening.for.connections.from.0", XdebugExtension.INSTANCE.getName()),
             message("debug.ports.is.updated", availableSocketPort, "xdebug.client_port=" + availableSocketPort), new AnAction(
        PhpBundle.message("action.copy.port.to.clipboard.text")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
          final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
          // Puts only the port number on the system clipboard.
          clipboard.setContents(new StringSelection(String.valueOf(availableSocketPort)), null);
        }
      });
    }
  }

  private void stop() {
    synchronized (myLock) {
      for (ServerConnection serverConnection : myServerConnectionList) {
        serverConnection.removeListener(this);
        // Each server is unregistered through its own type, since the two server classes do not
        // share that method.
        if (serverConnection instanceof PhpDebugServer) {
          ((PhpDebugServer)serverConnection).unregisterExternalConnectionListener(this);
        }
        else if (serverConnection instanceof ZendDebuggerBroadcastingServer) {
          ((ZendDebuggerBroadcastingServer)serverConnection).unregisterExternalConnectionListener(this);
        }
      }
      // Clearing the list makes isStarted false before the flag is saved below.
      myServerConnectionList.clear();
      PhpProjectDebugConfiguration.State state = myProjectDebugConfiguration.getState();
      state.setListeningStarted(isStarted());
    }
  }

  private void start(@NotNull PhpDebugServer<?> debugServer) throws ExecutionException {
    // registerExternalConnectionListener throws when the server is STOPPED; in that case the
    // server is not added to the list.
    debugServer.addListener(this);
    debugServer.registerExternalConnectionListener(this);
    myServerConnectionList.add(debugServer);
  }

  private void start(@NotNull ZendDebuggerBroadcastingServer broadcastingServer) throws ExecutionException {
    broadcastingServer.addListener(this);
    broadcastingServer.registerExternalConnectionListener(this);
    myServerConnectionList.add(broadcastingServer);
  }

  public boolean isStarted() {
    synchronized (myLock) {
      // Being started means at least one server is currently held.
      return !myServerConnectionList.isEmpty();
    }
  }

  @Override
  public void statusChanged(@NotNull ServerConnection serverConnection, @NotNull ServerConnectionStatus status) {
    synchronized (myLock) {
      // Either reported status drops the server from the list, so isStarted may turn false and the
      // saved flag follows unless the service is being disposed.
      switch (status) {
        case STOPPED:
        case STARTED:
          myServerConnectionList.remove(serverConnection);
          if (!isDisposing) {
            myProjectDebugConfiguration.getState().setListeningStarted(isStarted());
          }
          break;
      }
    }
  }

  @Override
  public void dispose() {
    isDisposing = true;
    // stop runs after isDisposing is set, so status callbacks fired during shutdown leave the
    // saved flag alone.
    stop();
  }

  private void notify(@NotNull @Nls String title, @Nls @NotNull String text, AnAction... anActions) {
    final Notification notification = new Notification(NOTIFICATION_ID, title, text, NotificationType.WARNING);
    // With no actions passed, the notification carries an empty action list.
    notification.addActions(List.of(anActions));
    Notifications.Bus.notify(notification, myProject);
  }

  public Project getProject() {
    return myProject;
  }
}
