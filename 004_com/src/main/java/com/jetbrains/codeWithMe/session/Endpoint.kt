package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable
import java.net.URI

/** An address a session or build is reached at; written as its URI text. */
@Serializable(with = EndpointSerializer::class)
data class Endpoint(val uri: URI)
