// Stand-in for the platform's PortForwardingManager: the ports forwarded by the backend.
package com.jetbrains.rd.platform.codeWithMe.portForwarding;

import java.util.List;

public interface PortForwardingManager {
  boolean isPortForwardingEnabled();

  boolean removePort(ForwardedPort port);

  List<ForwardedPort> getPorts(String label);

  List<ForwardedPort> getPorts();

  List<ForwardedPort> getPorts(int hostPortNumber);
}
