// Stand-in for the platform's ErrorHttpResponseException: a server answered an HTTP request with an error status.
package com.intellij.remoteDev.downloader.exceptions

class ErrorHttpResponseException(val responseCode: Int, val presentableMessage: String) : Exception("HTTP $responseCode: $presentableMessage")
