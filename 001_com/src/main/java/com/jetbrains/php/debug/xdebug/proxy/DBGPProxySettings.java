package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;

/**
 * The project's DBGp proxy: where it listens for IDEs (host and port) and the IDE key this IDE registers with it, so
 * that the proxy hands it the debug sessions started with that key.
 */
@com.intellij.openapi.components.State(name = "DBGPProxy", storages = {@Storage("php.xml")})
public final class DBGPProxySettings implements PersistentStateComponent<DBGPProxySettings.State> {
  // Replaced whole by loadState, so code that kept an older State object no longer sees the
  // current values.
  private State myState = new State();

  public static DBGPProxySettings getInstance(@NotNull Project project) {
    return project.getService(DBGPProxySettings.class);
  }

  public static final class State {
    /**
     * Host and IDE key start as "" rather than null.
     */
    private String myIdeKey = "";
    private String myProxyHost = "";
    /** The port a DBGp proxy takes IDEs' registrations on by default. */
    private int myProxyPort = 9001;

    /**
     * These attribute names are the keys stored in php.xml, so renaming one loses the value saved
     * under it.
     */
    @Attribute("ide_key")
    public String getIdeKey() {
      return myIdeKey;
    }

    public void setIdeKey(String ideKey) {
      myIdeKey = ideKey;
    }

    @Attribute("host")
    public String getProxyHost() {
      return myProxyHost;
    }

    public void setProxyHost(String proxyHost) {
      myProxyHost = proxyHost;
    }

    @Attribute("port")
    public int getProxyPort() {
      return myProxyPort;
    }

    public void setProxyPort(int proxyPort) {
      myProxyPort = proxyPort;
    }
  }

  @Override
  public @NotNull State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // The loaded object becomes the live state that the settings page and the proxy actions read
    // through getState.
    myState = state;
  }
}
