// Stand-in for the HTTP client plug-in's HttpRequestLanguage: the language of HTTP request files (no parser here).
package com.intellij.httpClient.http.request;

import com.intellij.lang.Language;

public final class HttpRequestLanguage extends Language {
  public static final HttpRequestLanguage INSTANCE = new HttpRequestLanguage();

  private HttpRequestLanguage() {
    super("HTTP Request");
  }
}
