/*
 * Serves PHP page requests of the built-in web server through the project's php-cgi FastCGI
 * service. process declines non-PHP files by returning false. Otherwise it allocates a request id,
 * writes the HTTP and file headers into a FastCGI request, and sends it with the request body.
 */
package com.jetbrains.php.builtInWebServer

import com.intellij.openapi.project.Project
import com.jetbrains.php.lang.PhpFileType
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaders
import org.jetbrains.builtInWebServer.PathInfo
import org.jetbrains.builtInWebServer.WebServerFileHandler
import org.jetbrains.io.fastCgi.FastCgiRequest

internal class PhpWebServerFileHandler : WebServerFileHandler() {
  override val pageFileExtensions: List<String> = listOf("php", "php5", "php4", "phtml", "hphp")

  override fun process(pathInfo: PathInfo,
                       canonicalPath: CharSequence,
                       project: Project,
                       request: FullHttpRequest,
                       channel: Channel,
                       projectNameIfNotCustomHost: String?,
                       extraHeaders: HttpHeaders): Boolean {
    // Returning false reports the request as not handled here.
    if (pathInfo.fileType != PhpFileType.INSTANCE) {
      return false
    }

    val cgiService = PhpCgiService.getInstance(project)
    val requestId = cgiService.allocateRequestId(channel, pathInfo, request, extraHeaders)
    val fastCgiRequest = FastCgiRequest(requestId, channel.alloc())
    // Headers are written first; send then carries the body.
    fastCgiRequest.writeHeaders(request, channel)
    fastCgiRequest.writeFileHeaders(pathInfo, getRequestPath(canonicalPath, projectNameIfNotCustomHost))
    cgiService.send(fastCgiRequest, request.content())
    return true
  }
}
