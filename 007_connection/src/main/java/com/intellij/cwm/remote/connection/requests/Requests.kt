package com.intellij.cwm.remote.connection.requests

import com.jetbrains.codeWithMe.model.BasicConnectPayload
import com.jetbrains.codeWithMe.model.BasicDisconnectPayload
import com.jetbrains.codeWithMe.model.ClientRequestPayload
import com.jetbrains.codeWithMe.model.ConnectPayload
import com.jetbrains.codeWithMe.model.DisconnectPayload
import com.jetbrains.codeWithMe.model.ModelSerializer
import com.jetbrains.codeWithMe.model.RenewSessionPayload
import com.jetbrains.codeWithMe.model.StatusRequestPayload
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URI
import java.time.Duration

/** The server a request goes to. */
class RequestTarget(private val uri: URI) {
  fun getUrl(): String = uri.toString().trimEnd('/')
}

/** How long a request may take. */
data class RequestOptions(val timeout: Duration = Duration.ofSeconds(30))

/** A request to the lobby server: target, path, method, JSON body and headers. */
interface RequestData {
  fun getTarget(): RequestTarget
  fun getPath(): String
  fun getMethod(): String
  fun getBody(): String?
  fun getHeaders(): Map<String, String>
  fun getOptions(): RequestOptions
}

/** A POST of a JSON [body] (by default the payload as the model writes it) to [path] of the server at [uri]. */
abstract class JsonPostRequest(private val uri: URI, private val path: String, private val body: String) : RequestData {
  constructor(uri: URI, path: String, payload: Any) : this(uri, path, ModelSerializer.getDefault().encode(payload))

  override fun getTarget(): RequestTarget = RequestTarget(uri)
  override fun getPath(): String = path
  override fun getMethod(): String = "POST"
  override fun getBody(): String? = body
  /**
   * Only Content-Type is set here; every request body is JSON.
   */
  override fun getHeaders(): Map<String, String> = mapOf("Content-Type" to "application/json")
  /**
   * A new RequestOptions per call, so every request waits at most 30 seconds.
   */
  override fun getOptions(): RequestOptions = RequestOptions()
}

/**
 * The path is relative to the target and must start with a slash.
 */
class ConnectRequestFactory(uri: URI, payload: ConnectPayload) : JsonPostRequest(uri, "/sessions/connect", payload)

class ConnectRetryRequest(uri: URI, payload: BasicConnectPayload) : JsonPostRequest(uri, "/sessions/connect/retry", payload)

class DisconnectRetryRequest(uri: URI, payload: DisconnectPayload) : JsonPostRequest(uri, "/sessions/disconnect", payload)

class DisconnectRequest(uri: URI, payload: BasicDisconnectPayload) : JsonPostRequest(uri, "/sessions/disconnect/retry", payload)

class ClientRequest(uri: URI, payload: ClientRequestPayload) : JsonPostRequest(uri, "/sessions/request", payload)

class StatusRequest(uri: URI, payload: StatusRequestPayload) : JsonPostRequest(uri, "/sessions/status", payload)

class RenewSessionRequest(uri: URI, payload: RenewSessionPayload) : JsonPostRequest(uri, "/sessions/renew", payload)

/** Exchanges a one-time token for a session token. */
class OneTimeTokenRequest(uri: URI, token: String) :
  JsonPostRequest(uri, "/tokens/exchange", JsonObject(mapOf("token" to JsonPrimitive(token))).toString())
