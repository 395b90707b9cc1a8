/*
 * A project service that stores the Xdebug Cloud settings in the workspace file. State keeps both
 * the public proxy constants and the on-premise host and port. getCloudHost and getCloudPort
 * choose between them by the on-premise flag, so callers that want the address actually used
 * should call those. Cloud use is off by default and the user id starts empty.
 */
package com.jetbrains.php.debug.xdebug.cloud;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Whether the project's debug sessions come through Xdebug Cloud, under which user id, and the host
 * and port of an on-premise cloud proxy used instead of the public one.
 */
@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "XdebugCloudSettings", storages = @Storage("$WORKSPACE_FILE$"))
public final class XdebugCloudSettings implements PersistentStateComponent<XdebugCloudSettings.State> {
  private State myState = new State();

  public static XdebugCloudSettings getInstance(@NotNull Project project) {
    return project.getService(XdebugCloudSettings.class);
  }

  @Override
  public @NotNull State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }

  public static class State {
    /**
     * The public proxy's address, used whenever the on-premise flag is off.
     */
    private static final String CLOUD_HOST = "cloud.xdebug.com";
    private static final int CLOUD_PORT = 9021;

    private boolean myEnabled;
    private boolean myOnPremiseCloud;
    private String myCloudId = "";
    private String myOnPremiseCloudHost = "";
    /**
     * Defaults to the public port, so turning on-premise on with only a host set still connects on
     * port 9021.
     */
    private int myOnPremisePort = CLOUD_PORT;

    public boolean isEnabled() {
      return myEnabled;
    }

    public void setEnabled(boolean enabled) {
      myEnabled = enabled;
    }

    public boolean isOnPremiseCloud() {
      return myOnPremiseCloud;
    }

    public void setOnPremiseCloud(boolean onPremiseCloud) {
      myOnPremiseCloud = onPremiseCloud;
    }

    @NotNull
    public String getCloudId() {
      return myCloudId;
    }

    public void setCloudId(@NotNull String cloudId) {
      myCloudId = cloudId;
    }

    @NotNull
    public String getOnPremiseCloudHost() {
      return myOnPremiseCloudHost;
    }

    public void setOnPremiseCloudHost(@NotNull String host) {
      myOnPremiseCloudHost = host;
    }

    public int getOnPremisePort() {
      return myOnPremisePort;
    }

    public void setOnPremisePort(int port) {
      myOnPremisePort = port;
    }

    /**
     * The proxy connected to: the on-premise one when set, else the public Xdebug Cloud.
     */
    @NotNull
    public String getCloudHost() {
      // With on-premise on and the host never set, this returns the empty string rather than the
      // public host.
      return myOnPremiseCloud ? myOnPremiseCloudHost : CLOUD_HOST;
    }

    /**
     * For example, with on-premise off this returns 9021 whatever port is stored; with it on, it
     * returns the stored port.
     */
    public int getCloudPort() {
      return myOnPremiseCloud ? myOnPremisePort : CLOUD_PORT;
    }
  }
}
