package com.jetbrains.php.debug;

import com.intellij.openapi.util.text.StringUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server side of an SSH connection, read from $_SERVER['SSH_CONNECTION'] ("client_ip client_port
 * server_ip server_port").
 */
public final class PhpSshConnection {
  private final String myHost;
  private final int myPort;

  private PhpSshConnection(@NotNull String host, int port) {
    myHost = host;
    myPort = port;
  }

  /**
   * Null when the value does not have the four fields or its server port is not a number.
   */
  @Nullable
  public static PhpSshConnection parse(@Nullable String sshConnection) {
    if (sshConnection == null) return null;
    // "a 52000 b 22" gives host "b" and port 22. Surrounding whitespace is trimmed before
    // splitting on spaces.
    List<String> fields = StringUtil.split(sshConnection.trim(), " ");
    if (fields.size() != 4) return null;
    try {
      // The server host is taken as it stands, and the port is any int that Integer.parseInt
      // accepts.
      return new PhpSshConnection(fields.get(2), Integer.parseInt(fields.get(3)));
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  @NotNull
  public String getHost() {
    return myHost;
  }

  public int getPort() {
    return myPort;
  }
}
