package com.jetbrains.thinclient.connection

import com.jetbrains.thinclient.connection2.RecentUriRegistry
import com.jetbrains.thinclient.link.ConnectionFlowArguments

import java.net.URI

import kotlinx.coroutines.CoroutineScope

// Records the URI, runs the connection flow and then notifies the caller.
internal fun connectJob(uri: URI, name: String, onConnected: () -> Unit): suspend CoroutineScope.() -> Unit = {
    RecentUriRegistry.add(uri)
    val arguments = ConnectionFlowArguments(name, uri)
    val session = ConnectionFlowLauncher.start(arguments)
    session.connect()
    onConnected()
}
