package com.jetbrains.php.config.servers;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings.PathMapping;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A web server PHP runs on, as the debugger meets it: name, host and port, the debugger it is reached with, and how
 * its paths map to the project's files. The mappings are written beside the server by the servers' storage.
 */
@Tag("server")
public class PhpServer implements Cloneable {
  /**
   * Each new instance gets a random id; setId replaces it.
   */
  private String myId = UUID.randomUUID().toString();
  private String myName;
  private String myHost = "localhost";
  private int myPort = 80;
  /**
   * New servers default to localhost:80 with Xdebug.
   */
  private String myDebuggerId = "Xdebug";
  private boolean myUsePathMappings;
  private String myDeploymentServerId;
  private List<PathMapping> myMappings = new ArrayList<>();

  public PhpServer() {
  }

  /**
   * This constructor also leaves a fresh id and an empty mapping list.
   */
  public PhpServer(String name, String host, int port, String debuggerId, boolean usePathMappings) {
    myName = name;
    myHost = host;
    myPort = port;
    myDebuggerId = debuggerId;
    myUsePathMappings = usePathMappings;
  }

  @Attribute("id")
  public String getId() {
    return myId;
  }

  /** A fresh id for a new server (or a copy). */
  public static String getNextId() {
    return UUID.randomUUID().toString();
  }

  public void setId(String id) {
    myId = id;
  }

  @Attribute("name")
  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  @Attribute("host")
  public String getHost() {
    return myHost;
  }

  public void setHost(String host) {
    myHost = host;
  }

  @Attribute("port")
  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  @Attribute("debugger")
  public @NotNull String getDebuggerId() {
    return myDebuggerId;
  }

  public void setDebuggerId(String debuggerId) {
    myDebuggerId = debuggerId;
  }

  @Attribute("use_path_mappings")
  public boolean isUsePathMappings() {
    return myUsePathMappings;
  }

  public void setUsePathMappings(boolean usePathMappings) {
    myUsePathMappings = usePathMappings;
  }

  /** The deployment server whose mappings this server uses, if any. */
  @Attribute("deployment_server_id")
  public @Nullable String getDeploymentServerId() {
    return myDeploymentServerId;
  }

  public void setDeploymentServerId(@Nullable String deploymentServerId) {
    myDeploymentServerId = deploymentServerId;
  }

  /**
   * The mappings are not written as attributes of the server tag.
   */
  @Transient
  public @NotNull List<PathMapping> getMappings() {
    // This is the live list; edits through it change this server and its equality.
    return myMappings;
  }

  public void setMappings(@Nullable List<PathMapping> mappings) {
    // The list is copied, and null becomes an empty list.
    myMappings = mappings == null ? new ArrayList<>() : new ArrayList<>(mappings);
  }

  /** The mappings as the storage writes and reads them. */
  @Transient
  public @NotNull List<PathMapping> getSerializedMappings() {
    // This returns the same list as getMappings(), not a copy.
    return myMappings;
  }

  public void setSerializedMappings(@NotNull List<PathMapping> mappings) {
    setMappings(mappings);
  }

  /** Whether this is the server at that host (case aside) and port. */
  /** Fails when the server cannot be reached as configured: no host, or a port out of range. */
  public void checkConfiguration(@NotNull Project project) throws RuntimeConfigurationException {
    if (StringUtil.isEmptyOrSpaces(myHost)) throw new RuntimeConfigurationError("Server '" + myName + "': host is not specified");
    // Valid ports are 1 to 65535.
    if (myPort <= 0 || myPort > 65535) throw new RuntimeConfigurationError("Server '" + myName + "': port " + myPort + " is out of range");
  }

  public boolean equals(@Nullable String host, int port) {
    // The port must match exactly, while the host ignores case: "LOCALHOST", 80 matches a server
    // at localhost:80.
    return myPort == port && StringUtil.equalsIgnoreCase(myHost, host);
  }

  @Override
  public PhpServer clone() {
    try {
      PhpServer copy = (PhpServer)super.clone();
      // Mappings are copied one by one, so editing the clone's mappings leaves the original alone.
      copy.myMappings = new ArrayList<>();
      for (PathMapping mapping : myMappings) copy.myMappings.add(new PathMapping(mapping.getLocalRoot(), mapping.getRemoteRoot()));
      // The clone keeps the id, so it equals the original until changed. Use getNextId() when a
      // distinct server is needed.
      return copy;
    }
    catch (CloneNotSupportedException e) {
      // This cannot happen while the class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpServer server)) return false;
    // Every field takes part, mappings included.
    return myPort == server.myPort && myUsePathMappings == server.myUsePathMappings && Objects.equals(myId, server.myId) &&
           Objects.equals(myName, server.myName) && Objects.equals(myHost, server.myHost) &&
           Objects.equals(myDebuggerId, server.myDebuggerId) && Objects.equals(myDeploymentServerId, server.myDeploymentServerId) &&
           Objects.equals(myMappings, server.myMappings);
  }

  @Override
  public int hashCode() {
    // The hash uses a subset of the fields equals compares, so equal servers still hash alike.
    return Objects.hash(myId, myName, myHost, myPort);
  }

  @Override
  public String toString() {
    return myName + " (" + myHost + ":" + myPort + ")";
  }
}
