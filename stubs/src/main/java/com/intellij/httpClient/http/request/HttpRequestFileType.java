// Stand-in for the HTTP client plug-in's HttpRequestFileType: the file type of HTTP request files (.http).
package com.intellij.httpClient.http.request;

public final class HttpRequestFileType {
  public static final HttpRequestFileType INSTANCE = new HttpRequestFileType();

  public String getDefaultExtension() {
    return "http";
  }
}
