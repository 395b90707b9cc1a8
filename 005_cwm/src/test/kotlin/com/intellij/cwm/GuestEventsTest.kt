/*
 * Tests three parts of the guest connection path. First, a guest event is posted as a URL-encoded
 * form to the events endpoint of a join link. Second, a retried operation runs again until it
 * succeeds or runs out of attempts. Third, a host finds each client's connection by client id and
 * anonymizes the install id. The HTTP test starts a local server on a free port and always stops
 * it in the finally block, even when an assertion fails.
 */
package com.intellij.cwm

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.host.session.join.EventsJoinLinkData
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.ClientConnection
import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo
import com.jetbrains.rdserver.connection.HostConnectionManager
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

class GuestEventsTest {
  @Test
  fun guestEventsArePostedToTheSessionsEndpoint() {
    // Port 0 lets the system pick a free port, read back later through server.address.port; a
    // backlog of 0 takes the system default.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val received = mutableListOf<String>()
    server.createContext("/events") { exchange ->
      received.add(URLDecoder.decode(exchange.requestBody.readBytes().toString(StandardCharsets.UTF_8), StandardCharsets.UTF_8))
      // Status 204 with length -1 sends no body, so the sender gets a success status with nothing
      // to read.
      exchange.sendResponseHeaders(204, -1)
      exchange.close()
    }
    server.start()
    try {
      val endpoint = URI("http://127.0.0.1:${server.address.port}/events")
      // The join URI only carries the events config; the sender posts to the config's endpoint.
      val sender = EventsJoinLinkData(URI("http://127.0.0.1/join"), EventsJoinLinkData.EventsConfig(endpoint)).eventsConfig()!!.sender()
      // The expected body shows that the null argument is left out of the form, and the other
      // values follow the event name in this order.
      sender.guestConnected("TCP", "c-1", null, "bob")
      assertEquals(listOf("event=guestConnected&connectionType=TCP&connectionId=c-1&userSubject=bob"), received)
    }
    finally {
      server.stop(0)
    }
  }

  @Test
  fun sendingIsRetriedWithGrowingPauses() = runBlocking {
    var calls = 0
    // With a limit of 3, attempts 1 and 2 throw and attempt 3 returns "sent"; the pauses start at
    // 1 ms and grow by the factor 2.0.
    assertEquals("sent", withExponentialRetry(2.0, 3, initialDelayMillis = 1) { if (++calls < 3) error("down") else "sent" })
    // The counter is reset so that the second case counts only its own attempts.
    calls = 0
    // Every attempt fails, so the error from the last attempt escapes; the inner runBlocking is
    // needed because assertThrows takes a block that cannot suspend.
    assertThrows<IllegalStateException> { runBlocking { withExponentialRetry(2.0, 3, initialDelayMillis = 1) { calls++; error("down") } } }
    assertEquals(3, calls, "gives up after the last attempt")
  }

  @Test
  fun clientConnectionsAreFoundByClient() {
    val manager = HostConnectionManager()
    val connection = ClientConnection(ConnectionInfo(TransportType.TCP, "install-1"))
    manager.register(ClientId("guest"), connection)
    // assertSame checks that the registered object itself comes back through forClient, channel
    // and connection.
    assertSame(connection, manager.clientConnections().forClient(ClientId("guest")).channel().connection())
    // An id that was never registered throws instead of giving null.
    assertThrows<IllegalStateException> { manager.clientConnections().forClient(ClientId("other")) }
    // The expected value is built the same way as the anonymized id: the hex form of the string's
    // hashCode.
    assertEquals(Integer.toHexString("install-1".hashCode()), manager.installInfo(connection.connectionInfo()!!).anonymizedInstallId())
  }
}
