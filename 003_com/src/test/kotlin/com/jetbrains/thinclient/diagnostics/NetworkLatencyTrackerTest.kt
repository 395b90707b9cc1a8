/*
 * Drives a NetworkLatencyTracker through its states: not initialized, connected after a report,
 * stale once no report comes within the snapshot interval, and no connection after a negative
 * report.
 */
package com.jetbrains.thinclient.diagnostics

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.connection.settings.ThinClientGatewayParameters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NetworkLatencyTrackerTest {
  @Test
  fun latencyReportsTurnStaleAndLostConnectionsShow() {
    // A 50 ms interval makes the stale state arrive quickly; the property belongs to a shared
    // object, so the change outlasts this test.
    ThinClientGatewayParameters.snapshotsFrequency.value = 50L
    val lifetime = LifetimeDefinition()
    val tracker = NetworkLatencyTracker(lifetime)
    assertEquals(ThinClientNetworkLatency.NotInitialized, tracker.networkLatency.value)
    tracker.reportNetworkLatency(12)
    assertEquals(ThinClientNetworkLatency.Connected(12), tracker.networkLatency.value)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 10 ms and gives up after 10 seconds, after which the next assertion reports
    // whatever state it found.
    while (tracker.networkLatency.value is ThinClientNetworkLatency.Connected && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertEquals(ThinClientNetworkLatency.NoValueFromGateway(12), tracker.networkLatency.value)
    tracker.reportNetworkLatency(-1)
    assertEquals(ThinClientNetworkLatency.NoConnectionToHost, tracker.networkLatency.value)
    lifetime.terminate()
  }
}
