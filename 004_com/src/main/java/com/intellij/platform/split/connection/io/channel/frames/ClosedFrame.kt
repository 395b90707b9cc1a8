package com.intellij.platform.split.connection.io.channel.frames

/** Tells that a transport closed, with the [reason] when one was given. */
data class ClosedFrame(val reason: String? = null)
