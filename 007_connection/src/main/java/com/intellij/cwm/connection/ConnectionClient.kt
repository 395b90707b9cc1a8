/*
 * Declares the calls a session client makes to the lobby server. It reports guests connecting and
 * disconnecting, sends general and status requests, renews the session and swaps a one-time token.
 * The calls that expect an answer return it as a model type.
 */
package com.intellij.cwm.connection

import com.jetbrains.codeWithMe.model.ClientRequestPayload
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.StatusRequestPayload
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TransportType
import java.net.URI

/** What the lobby server is told about a session and asked for. */
interface ConnectionClient {
  fun getUri(): URI

  fun connect(transport: TransportType, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?)

  /**
   * connectionTimeMs and disconnectReason describe the ended connection; the moniker and user
   * subject may be null.
   */
  fun disconnect(transport: TransportType, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String,
                 disconnectedClientMoniker: String?, disconnectedUserSubject: String?)

  fun sendRequest(request: ClientRequestPayload): ClientResponse

  fun sendStatusRequest(request: StatusRequestPayload): StatusResponse

  fun renewSession()

  fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResponse
}
