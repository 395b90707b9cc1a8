package com.jetbrains.thinclient.diagnostics

/** The latency to the host as the client last learned it. */
sealed class ThinClientNetworkLatency {
    object NotInitialized : ThinClientNetworkLatency()
    object NoConnectionToHost : ThinClientNetworkLatency()
    /**
     * Holds the latest report while reports keep coming; it turns into NoValueFromGateway with the
     * same latency once they stop.
     */
    data class Connected(val latency: Int) : ThinClientNetworkLatency()
    /** The gateway reported [latency] last, and no newer value came within the snapshot interval. */
    data class NoValueFromGateway(val latency: Int) : ThinClientNetworkLatency()
}
