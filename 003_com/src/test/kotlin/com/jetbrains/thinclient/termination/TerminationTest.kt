/*
 * Tests the termination customizers registered under 003_com.terminationCustomizer, and
 * TerminationFlow. Each customizer test starts getTerminationActionSuspending undispatched and
 * then fires the matching signal until the call completes, since the customizer may not be
 * listening at the first fire.
 */
package com.jetbrains.thinclient.termination

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ClientRuntime
import com.jetbrains.thinclient.connection.SignalProvider
import com.jetbrains.thinclient.connection.TerminationSignalProvider
import com.jetbrains.thinclient.connection2.RecentUriRegistry
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TerminationTest {
  private val customizers = ExtensionPointName.create<TerminationCustomizer>("003_com.terminationCustomizer")

  /**
   * Fires and yields in turn, so the waiting coroutine on the same runBlocking thread can
   * subscribe or resume between fires.
   */
  private suspend fun <T> awaitWhileFiring(action: Deferred<T>, fire: () -> Unit): T {
    while (!action.isCompleted) {
      fire()
      yield()
    }
    return action.await()
  }

  @Test
  fun disconnectSignalEndsTheClientAndRecordsTheDisconnect() = runBlocking {
    PluginTestUtil.startApplication()
    val customizer = customizers.getExtensionList().single { it is SignalTerminationCustomizer }
    // UNDISPATCHED runs the call at once up to its first suspension, so it is already waiting
    // before the loop starts firing.
    val action = async(start = CoroutineStart.UNDISPATCHED) { customizer.getTerminationActionSuspending() }
    val terminated = awaitWhileFiring(action) { SignalProvider.getInstance().signal.fire(Unit) }
    assertTrue(terminated is DisconnectTerminationAction)
    // After the disconnect action runs, the registry's last state must be Terminated with code 8,
    // the ordinal of CLIENT_DISCONNECTED.
    terminated!!.runAfterTermination()
    assertEquals(ConnectionStateKind.Terminated(ClientRuntime.CLIENT_DISCONNECTED.communicationCode), RecentUriRegistry.states.last())
  }

  @Test
  fun terminationSignalHandsOnItsAction() = runBlocking {
    PluginTestUtil.startApplication()
    val customizer = customizers.getExtensionList().single { it is TerminationSignalCustomizer }
    val sent = DisconnectTerminationAction()
    val action = async(start = CoroutineStart.UNDISPATCHED) { customizer.getTerminationActionSuspending() }
    assertSame(sent, awaitWhileFiring(action) { TerminationSignalProvider.getInstance().signal.fire(sent) })
  }

  @Test
  fun overriddenMessageStopsTheDisconnectFlow() = runBlocking {
    // With no override, each upstream value passes through, so two inputs give two outputs.
    assertEquals(2, TerminationFlow(flowOf(Unit, Unit)).toList().size)
    DisconnectTerminationAction.overrideMessage = "ended elsewhere"
    try {
      assertTrue(TerminationFlow(flowOf(Unit)).toList().isEmpty())
      assertTrue(TerminationFlow(emptyFlow()).toList().isEmpty())
    }
    finally {
      // overrideMessage is shared state, so it is cleared even when an assertion fails.
      DisconnectTerminationAction.overrideMessage = null
    }
  }
}
