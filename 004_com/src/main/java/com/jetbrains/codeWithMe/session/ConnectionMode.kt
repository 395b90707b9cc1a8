package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/** How a session is joined. */
@Serializable
enum class ConnectionMode { Direct, Relay }
