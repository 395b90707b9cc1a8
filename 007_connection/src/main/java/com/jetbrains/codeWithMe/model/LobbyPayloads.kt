package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

// What the lobby server is sent and answers about the guests of a host's session.

/** The transport a guest's connection goes over, as the lobby records it. */
enum class TransportType { TCP, QUIC, TURN }

/**
 * Written as an object, e.g. {"value":"x"}, not as a bare string.
 */
@Serializable
data class ClientIdentifier(val value: String)

/**
 * transport is written by entry name, e.g. "QUIC"; null identifiers are written as null.
 */
@Serializable
data class ConnectPayload(val serverName: String, val projectKey: String, val transport: TransportType, val connectionClientId: String,
                          val clientMoniker: ClientIdentifier?, val callerName: ClientIdentifier?)

@Serializable
data class DisconnectPayload(val serverName: String, val projectKey: String, val transport: TransportType, val connectionTimeMs: Long,
                             val disconnectReason: String, val connectionClientId: String, val clientMoniker: ClientIdentifier?,
                             val callerName: ClientIdentifier?)

/** The connect report of a retry, with what the guest itself knows. */
@Serializable
data class BasicConnectPayload(val transport: TransportType, val connectionClientId: String)

@Serializable
data class BasicDisconnectPayload(val transport: TransportType, val connectionTimeMs: Long, val disconnectReason: String, val connectionClientId: String)

@Serializable
data class RenewSessionPayload(val serverName: String, val projectKey: String)

@Serializable
data class ClientRequestPayload(val type: String, val data: String)

@Serializable
data class ClientResponse(val data: String)

@Serializable
data class StatusRequestPayload(val sessionId: String)

/**
 * Neither field has a default, so an answer missing either fails to decode.
 */
@Serializable
data class StatusResponse(val sessionId: String, val status: String)

@Serializable
data class OneTimeTokenResponse(val token: String)
