package com.jetbrains.thinclient.connection.settings

import com.jetbrains.rd.util.reactive.Property

/** Settings the gateway hands the client: [snapshotsFrequency] is how often (ms) it reports the network latency. */
object ThinClientGatewayParameters {
    /**
     * 5000 ms, a report every five seconds, until the gateway sets another value.
     */
    val snapshotsFrequency: Property<Long> = Property(5000L)
}
