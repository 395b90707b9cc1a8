// Stand-in for the HTTP client plug-in's HttpRequestValidationException: a request's text does not make a request.
package com.intellij.httpClient.http.request.run;

public class HttpRequestValidationException extends Exception {
  public HttpRequestValidationException(String message) {
    super(message);
  }
}
