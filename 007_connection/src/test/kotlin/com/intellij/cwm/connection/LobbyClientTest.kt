/*
 * Tests the lobby client's plumbing. The module's descriptor gives the host nothing to create, and
 * a status request built by StatusRequest goes through BaseClient.performRequest to a local HTTP
 * server and comes back decoded. The server answers only a request body that names session s-1.
 * Any other session gets 404 with no body, which performRequest turns into
 * ErrorHttpResponseException.
 */
package com.intellij.cwm.connection

import com.intellij.cwm.remote.connection.requests.RequestData
import com.intellij.cwm.remote.connection.requests.StatusRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.codeWithMe.model.ModelSerializer
import com.jetbrains.codeWithMe.model.StatusRequestPayload
import com.jetbrains.codeWithMe.model.StatusResponse
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path

class LobbyClientTest {
  @Test
  fun descriptorLoadsWithNothingForTheHostToCreate(@TempDir folder: Path) {
    PluginTestUtil.startApplication()
    assertTrue(PluginTestUtil.createDeclaredClasses(PluginTestUtil.descriptor("007_connection"), PluginTestUtil.openProject(folder)).isEmpty())
  }

  @Test
  fun statusRequestsAreAnsweredByTheLobby() {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/sessions/status") { exchange ->
      val asked = exchange.requestBody.readBytes().decodeToString()
      // The extra field checks that the default serializer skips unknown keys, since
      // StatusResponse has no such field.
      val answer = if (asked.contains("s-1")) """{"sessionId":"s-1","status":"ACTIVE","extra":1}""" else ""
      // Length -1 means no body. For 200 the length is in bytes, which equals answer.length here
      // because the text is ASCII.
      exchange.sendResponseHeaders(if (answer.isEmpty()) 404 else 200, if (answer.isEmpty()) -1 else answer.length.toLong())
      exchange.responseBody.use { it.write(answer.toByteArray()) }
    }
    server.start()
    try {
      // RequestTarget.getUrl drops the trailing slash, so url plus path gives a single slash
      // before sessions/status.
      val uri = URI("http://127.0.0.1:${server.address.port}/")
      val client = BaseClient(RemoteServerInfo(uri.toString()))
      // Unpacks the request data into performRequest's arguments and keeps only the decoded
      // answer, dropping the HTTP status.
      fun ask(sessionId: String): Any? {
        val request: RequestData = StatusRequest(uri, StatusRequestPayload(sessionId))
        return client.performRequest(request.getTarget().getUrl(), request.getPath(), request.getMethod(), request.getBody(), request.getHeaders(),
                                     StatusHandler(ModelSerializer.getDefault()), StatusResponse::class, request.getOptions()).first
      }
      assertEquals(StatusResponse("s-1", "ACTIVE"), ask("s-1"))
      // The 404 comes back as the exception's responseCode; with a blank body its message becomes
      // "HTTP 404".
      assertEquals(404, assertThrows<ErrorHttpResponseException> { ask("s-2") }.responseCode)
    }
    finally {
      server.stop(0)
    }
  }
}
