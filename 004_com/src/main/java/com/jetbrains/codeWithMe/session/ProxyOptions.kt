package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/** The proxy a connection goes through. */
@Serializable
data class ProxyOptions(val host: String, val port: Int, val user: String? = null)
