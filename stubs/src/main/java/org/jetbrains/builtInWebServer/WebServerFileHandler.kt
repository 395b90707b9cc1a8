// Stand-in for the platform's WebServerFileHandler: a handler registered under com.intellij.webServerFileHandler that the
// built-in web server (BuiltInWebServer) asks to serve a requested project file; it answers whether it served it.
package org.jetbrains.builtInWebServer

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaders

abstract class WebServerFileHandler {
  /** The extensions of the files this handler serves as pages. */
  open val pageFileExtensions: List<String>
    get() = emptyList()

  /** Serves the file of the request on the channel; false when the file is not one this handler serves. */
  abstract fun process(pathInfo: PathInfo,
                       canonicalPath: CharSequence,
                       project: Project,
                       request: FullHttpRequest,
                       channel: Channel,
                       projectNameIfNotCustomHost: String?,
                       extraHeaders: HttpHeaders): Boolean

  /** The file's path as the browser asked for it: under the project's name unless the host names the project. */
  protected fun getRequestPath(canonicalPath: CharSequence, projectNameIfNotCustomHost: String?): String =
    if (projectNameIfNotCustomHost == null) "/$canonicalPath" else "/$projectNameIfNotCustomHost/$canonicalPath"

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<WebServerFileHandler> = ExtensionPointName.create("com.intellij.webServerFileHandler")
  }
}
