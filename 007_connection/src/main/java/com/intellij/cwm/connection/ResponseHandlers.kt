package com.intellij.cwm.connection

import com.jetbrains.codeWithMe.model.ModelSerializer
import kotlinx.serialization.Serializable
import kotlin.reflect.KClass

/** Reads a lobby server's answer as the type the request expects. */
open class ResponseHandler(private val serializer: ModelSerializer) {
  /**
   * With the default serializer, unknown answer fields are skipped, and type Any gives the plain
   * JSON tree.
   */
  open fun handle(body: String, type: KClass<*>): Any? = serializer.decode(type, body)
}

/** What the lobby answers to a session report. */
@Serializable
data class SessionResponse(val sessionId: String? = null, val status: String? = null)

/**
 * These add nothing to ResponseHandler; each type only names the request whose answer it reads.
 */
class ConnectHandler(serializer: ModelSerializer) : ResponseHandler(serializer)
class ConnectRetryHandler(serializer: ModelSerializer) : ResponseHandler(serializer)
class DisconnectHandler(serializer: ModelSerializer) : ResponseHandler(serializer)
class DisconnectRetryHandler(serializer: ModelSerializer) : ResponseHandler(serializer)
class RenewSessionHandler(serializer: ModelSerializer) : ResponseHandler(serializer)
class ClientRequestHandler(serializer: ModelSerializer) : ResponseHandler(serializer)
class StatusHandler(serializer: ModelSerializer) : ResponseHandler(serializer)
class OneTimeTokenHandler(serializer: ModelSerializer) : ResponseHandler(serializer)
class ExecuteHandler(serializer: ModelSerializer) : ResponseHandler(serializer)

/** An error answer of the lobby server that the caller is meant to show: the server's message, with the HTTP error as cause. */
class ErrorWrapperException(message: String, cause: Throwable) : Exception(message, cause)
