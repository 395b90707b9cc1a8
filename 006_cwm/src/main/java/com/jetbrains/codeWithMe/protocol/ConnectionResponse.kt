package com.jetbrains.codeWithMe.protocol

/** The host's answer to a connection request: whether it accepted, and its message when it did not. */
data class ConnectionResponse(val accepted: Boolean, val message: String?)
