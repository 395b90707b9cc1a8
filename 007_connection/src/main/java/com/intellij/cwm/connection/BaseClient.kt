package com.intellij.cwm.connection

import com.intellij.cwm.remote.connection.requests.RequestOptions
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.reflect.KClass

/** Sends requests to the lobby server over HTTP; an error status ends in [ErrorHttpResponseException]. */
open class BaseClient(config: SessionConfig) {
  private val client = HttpClient.newHttpClient()

  /** Sends the request and reads the answer with [handler] as [type]; gives the answer and the HTTP status. */
  fun performRequest(url: String, path: String, method: String, body: String?, headers: Map<String, String>,
                     handler: ResponseHandler, type: KClass<*>, options: RequestOptions): Pair<Any?, Int> {
    val builder = HttpRequest.newBuilder(URI(url + path)).timeout(options.timeout)
      .method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
    headers.forEach { (name, value) -> builder.header(name, value) }
    // Blocks the calling thread until the answer arrives or the timeout from options passes.
    val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    // Any status outside 2xx throws; an empty or blank body gives a message such as "HTTP 404", so
    // the exception always has text.
    if (response.statusCode() !in 200..299) throw ErrorHttpResponseException(response.statusCode(), response.body().ifBlank { "HTTP ${response.statusCode()}" })
    return handler.handle(response.body(), type) to response.statusCode()
  }

  companion object {
    private val LOG = Logger.getInstance(BaseClient::class.java)

    /** The shared flow flags of the session clients: 0 while every request takes its ordinary path. */
    @Volatile
    private var flowFlag = 0

    fun controlFlag(): Int = flowFlag

    fun errorMappingFlag(): Int = flowFlag

    fun getLogger(): Logger = LOG
  }
}
