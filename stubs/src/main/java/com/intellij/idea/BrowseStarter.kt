// Stand-in for the platform's Open in Browser action: `browse <file> [query]` opens the project that holds the file (as the
// IDE starter does), asks the registered URL providers for the file's URL on the built-in web server, and opens it in a
// plain text browser: it prints the URL, then the answer's status and body.
package com.intellij.idea

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.builtInWebServer.BuiltInWebBrowserUrlProvider
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class BrowseStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val url = BuiltInWebBrowserUrlProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getUrl(file) }
              ?: throw IllegalArgumentException("No browser URL for ${file.virtualFile.path}")
    val address = url.toExternalForm() + (args.firstOrNull()?.let { "?$it" } ?: "")
    println(address)
    val response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(address)).build(), HttpResponse.BodyHandlers.ofString())
    println(response.statusCode())
    println(response.body())
  }
}
