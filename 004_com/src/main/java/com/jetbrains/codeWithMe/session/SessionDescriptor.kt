/*
 * Holds a session's name, path, connection mode and source and target endpoints as a serializable
 * record, with endpoints and options written through their own serializers.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and then take null or false, while a missing
 * name, path, mode, source or target makes decoding fail.
 */
@Serializable
data class SessionDescriptor(
    val name: String,
    val path: String,
    val mode: ConnectionMode,
    val host: String? = null,
    val port: String? = null,
    @Serializable(with = EndpointSerializer::class)
    val source: Endpoint,
    @Serializable(with = EndpointSerializer::class)
    val target: Endpoint,
    val enabled: Boolean = false,
    val children: List<Endpoint>? = null,
    val fallback: Endpoint? = null,
    @Serializable(with = OptionsSerializer::class)
    val options: Options? = null,
    val tags: Set<Tag>? = null,
    val secure: Boolean? = null,
    val token: String? = null,
    val properties: Map<String, String>? = null,
    val label: String? = null,
    val optional: Boolean? = null
)
