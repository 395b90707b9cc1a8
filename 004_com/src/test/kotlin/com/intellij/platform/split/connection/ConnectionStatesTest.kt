/*
 * Checks connection state handling: the transitions of LockedProperty, awaiters that finish once
 * polling sees a closing state, window measuring gated by poll targets, the reconnect delay, and
 * FilteringCollector. Polling is driven by hand through PollLoop, and the static poll targets are
 * reset after each test.
 */
package com.intellij.platform.split.connection

import com.intellij.platform.split.connection.bandwidth.CancelledValue
import com.intellij.platform.split.connection.bandwidth.ClosedState
import com.intellij.platform.split.connection.bandwidth.ConnectedState
import com.intellij.platform.split.connection.bandwidth.ConnectingState
import com.intellij.platform.split.connection.bandwidth.LockedProperty
import com.intellij.platform.split.connection.io.channel.FilteringCollector
import com.intellij.platform.split.connection.support.ConnectionAwaiter
import com.intellij.platform.split.connection.support.Endpoint
import com.intellij.platform.split.connection.support.PollLoop
import com.intellij.platform.split.connection.support.ReconnectManager
import com.intellij.platform.split.connection.support.Session
import com.intellij.platform.split.connection.support.SplitConnection
import com.intellij.platform.split.connection.support.StateAwaiter
import com.intellij.platform.split.connection.support.WindowedCall
import com.intellij.platform.split.connection.state.config.services.ConnectionServices
import com.intellij.testFramework.PluginTestUtil
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import java.nio.channels.ByteChannel

class ConnectionStatesTest {
  /**
   * An endpoint with state only; any use of its byte channel throws, so these tests cannot do I/O
   * through it.
   */
  private class StateOnly : Endpoint {
    override val name = "test endpoint"
    override val connected = LockedProperty()
    override val byteChannel: ByteChannel get() = throw UnsupportedOperationException()
  }

  /**
   * Poll targets are static, so a test that sets them must not leak into the next one.
   */
  @AfterEach
  fun noPollTargets() = SplitConnection.setPollTargets(null)

  @Test
  fun finalStateStaysLocked() {
    val state = LockedProperty()
    assertEquals(ConnectingState, state.value)
    // A fresh property counts as running but cannot yet receive; ConnectedState is what enables
    // receiving.
    assertTrue(LockedProperty.isRunning(state) && !LockedProperty.canReceive(state))
    assertTrue(state.trySetValue(ConnectedState))
    assertTrue(LockedProperty.canReceive(state))
    val failure = CancelledValue(IOException("reset"))
    // The test expects the first final state to win: after the failure, a later ClosedState is
    // refused and the failure stays.
    assertTrue(state.trySetValue(failure))
    assertFalse(state.trySetValue(ClosedState))
    assertEquals(failure, state.value)
    assertFalse(LockedProperty.isRunning(state))
  }

  @Test
  fun awaitersReturnTheStateThatEndsTheConnection() = runBlocking {
    val connection = SplitConnection(StateOnly())
    connection.socket.connected.set(ConnectedState)
    val socketEnd = async { withTimeout(5_000) { StateAwaiter(connection).await() } }
    val monitorEnd = async { withTimeout(5_000) { ConnectionAwaiter(connection).await() } }
    PollLoop(connection, 10).run(this)
    // yield lets both awaiters start and see ConnectedState before the test checks that neither
    // has finished.
    yield()
    assertFalse(socketEnd.isCompleted || monitorEnd.isCompleted)
    // After ClosedState and one more poll, both awaiters are expected to return it; the 5 000 ms
    // timeouts keep a missed wake-up from hanging the test.
    connection.socket.connected.set(ClosedState)
    PollLoop(connection, 10).run(this)
    assertEquals(ClosedState, socketEnd.await())
    assertEquals(ClosedState, monitorEnd.await())
  }

  @Test
  fun windowsAreMeasuredOnlyWithPollTargets() = runBlocking {
    val session = Session("s")
    WindowedCall(session, 1, 2).run()
    assertTrue(session.windows.isEmpty())
    // An empty list is non-null, so it already turns measuring on.
    SplitConnection.setPollTargets(emptyList())
    WindowedCall(session, 1, 2).run()
    assertEquals(listOf(1L..2L), session.windows)
  }

  @Test
  fun reconnectWaitsForTheReconnectDelay() = runBlocking {
    // The delay is read through ConnectionServices.getInstance, an application service, so an
    // application must be running.
    PluginTestUtil.startApplication()
    val started = System.nanoTime()
    var connectedAfter = Duration.ZERO
    ReconnectManager { connectedAfter = (System.nanoTime() - started).nanoseconds }.reconnect()
    assertTrue(connectedAfter >= ConnectionServices.getInstance().getReconnectDelay(), connectedAfter.toString())
  }

  @Test
  fun filteringCollectorPassesOnlyMatchingValues() = runBlocking {
    val seen = mutableListOf<Int>()
    // The predicate keeps even values, so of 1, 2, 3 and 4 only 2 and 4 reach seen, in order.
    flowOf(1, 2, 3, 4).collect(FilteringCollector<Int>({ it % 2 == 0 }, seen::add))
    assertEquals(listOf(2, 4), seen)
  }
}
