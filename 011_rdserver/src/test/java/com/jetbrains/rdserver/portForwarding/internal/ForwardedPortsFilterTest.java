/*
 * Builds one port of each configuration kind and checks which number the filter matches on the
 * backend side and which on the client side. A global forwarding uses the same number, 8080, on
 * both sides. A direct per-client port keeps its own number, 3000, on the backend and the
 * attribute's 3001 on the client. A reversed port is the other way round, and a URL exposure has
 * no backend number at all.
 */
package com.jetbrains.rdserver.portForwarding.internal;

import com.jetbrains.rd.platform.codeWithMe.portForwarding.*;
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl;
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Which forwarded ports hold a port number on the backend and which on the client. */
class ForwardedPortsFilterTest {
  /**
   * The ports carry no labels and a default presentation, so only the number and the configuration
   * affect what the filter returns.
   */
  private static ForwardedPort port(int number, PortConfiguration configuration) {
    return ForwardedPortImpl.Companion.create(number, Set.of(), configuration, new PortPresentation());
  }

  @Test
  void backendAndClientSidesOfEachKindOfPort() {
    ForwardedPort global = port(8080, new PortConfiguration.GlobalTcpForwarding());
    ForwardedPort direct = port(3000, new PerClientTcpForwardingConfigurationImpl(new PerClientPortAttributes(3001)));
    ForwardedPort reversed = port(5000, new PerClientTcpReversedForwardingConfigurationImpl(new PerClientPortAttributes(5001)));
    ForwardedPort exposed = port(9000, new PortConfiguration.UrlExposure("https://example.invalid"));
    List<ForwardedPort> ports = List.of(global, direct, reversed, exposed);
    ForwardedPortsFilter filter = ForwardedPortsFilter.INSTANCE;

    assertEquals(List.of(global), filter.filterBackendForwardedPorts(ports, 8080));
    assertEquals(List.of(global), filter.filterFrontendForwardedPorts(ports, 8080));
    // For the direct port 3000 is the backend number and 3001 the client's, so asking the backend
    // side for 3001 finds nothing.
    assertEquals(List.of(direct), filter.filterBackendForwardedPorts(ports, 3000));
    assertEquals(List.of(direct), filter.filterFrontendForwardedPorts(ports, 3001));
    assertEquals(List.of(), filter.filterBackendForwardedPorts(ports, 3001));
    // For the reversed port the attribute's 5001 is the backend number and its own 5000 is the
    // client's.
    assertEquals(List.of(reversed), filter.filterBackendForwardedPorts(ports, 5001));
    assertEquals(List.of(reversed), filter.filterFrontendForwardedPorts(ports, 5000));
    assertEquals(List.of(), filter.filterBackendForwardedPorts(ports, 9000));
    // The counterpart number of the reversed port is 5001 and the target number of the direct port
    // is 3000, the same as their backend numbers above.
    assertEquals(List.of(reversed), filter.filterForwardedPortsByCounterpartPortNumber(ports, PortDirectionType.REVERSED, 5001));
    assertEquals(List.of(direct), filter.filterForwardedPortsByTargetPortNumber(ports, PortDirectionType.DIRECT, 3000));
  }
}
