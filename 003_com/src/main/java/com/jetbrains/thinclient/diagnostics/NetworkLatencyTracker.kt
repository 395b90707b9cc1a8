/*
 * Turns latency reports into an observable connection status. A non-negative report publishes
 * Connected and starts a background timer that downgrades it to NoValueFromGateway after the
 * snapshot interval, unless a newer report arrives first. A negative report publishes
 * NoConnectionToHost.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.rd.util.launchBackground
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.connection.settings.ThinClientGatewayParameters
import com.jetbrains.thinclient.diagnostics.ThinClientNetworkLatency.Connected
import com.jetbrains.thinclient.diagnostics.ThinClientNetworkLatency.NoConnectionToHost
import com.jetbrains.thinclient.diagnostics.ThinClientNetworkLatency.NoValueFromGateway
import com.jetbrains.thinclient.diagnostics.ThinClientNetworkLatency.NotInitialized
import kotlinx.coroutines.delay

internal class NetworkLatencyTracker(connectionLifetime: Lifetime) {
    /**
     * Child lifetimes of the connection, so any pending stale check also ends with the connection.
     */
    private val staleStatusCheckLifetimes = SequentialLifetimes(connectionLifetime)

    /**
     * Stays NotInitialized until the first report.
     */
    private val _networkLatency = Property<ThinClientNetworkLatency>(NotInitialized)
    val networkLatency: IPropertyView<ThinClientNetworkLatency> = _networkLatency

    fun reportNetworkLatency(latency: Int) {
        // starting the next lifetime cancels the stale check of the previous report
        val staleStatusCheckLifetime = staleStatusCheckLifetimes.next()
        if (latency >= 0) {
            // refresh the connected status
            _networkLatency.value = Connected(latency)
            staleStatusCheckLifetime.launchBackground {
                // no newer report arrived within the snapshot interval, so the latency is considered stale
                delay(ThinClientGatewayParameters.snapshotsFrequency.value)
                // The last value is kept, so Connected(120) becomes NoValueFromGateway(120).
                _networkLatency.value = NoValueFromGateway(latency)
            }
        } else {
            // A negative value such as -1 schedules no timer. The earlier timer was already
            // cancelled by next().
            _networkLatency.value = NoConnectionToHost
        }
    }
}
