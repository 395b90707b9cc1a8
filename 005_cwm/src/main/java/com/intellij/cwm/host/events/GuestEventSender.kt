/*
 * Posts guest connect and disconnect events to one endpoint as URL-encoded forms. Both public
 * methods pass the event name and their fields to send. send drops fields whose value is null and
 * encodes the rest. It sends the request on the calling thread and throws IllegalStateException
 * for any status outside 200 to 299.
 */
package com.intellij.cwm.host.events

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets

/** Tells the session's events endpoint that a guest connected or disconnected (a form POST per event). */
class GuestEventSender(private val endpoint: URI) {
  private val client = HttpClient.newHttpClient()

  fun guestConnected(connectionType: String, connectionId: String?, userName: String?, userSubject: String?) =
    send("guestConnected", "connectionType" to connectionType, "connectionId" to connectionId, "userName" to userName, "userSubject" to userSubject)

  fun guestDisconnected(connectionType: String, durationMillis: Long, reason: String, connectionId: String?, userName: String?, userSubject: String?) =
    send("guestDisconnected", "connectionType" to connectionType, "durationMillis" to durationMillis.toString(), "reason" to reason,
         "connectionId" to connectionId, "userName" to userName, "userSubject" to userSubject)

  private fun send(event: String, vararg fields: Pair<String, String?>) {
    // Pairs with null values are left out entirely, so guestConnected("relay", null, null, null)
    // sends just event=guestConnected&connectionType=relay. Only values are URL-encoded, since the
    // keys are fixed names.
    val form = (listOf("event" to event) + fields).filter { it.second != null }
      .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8) }
    val request = HttpRequest.newBuilder(endpoint).header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build()
    // send blocks until the response arrives, and the body is discarded because only the status
    // code is checked.
    val response = client.send(request, HttpResponse.BodyHandlers.discarding())
    check(response.statusCode() in 200..299) { "Events endpoint answered ${response.statusCode()}" }
  }
}
