// Stand-in for the HTTP client plug-in's HttpRequestAuthCredentials: what a request authenticates with.
package com.intellij.httpClient.execution.auth;

public interface HttpRequestAuthCredentials {
  record UsernamePassword(String username, String password) implements HttpRequestAuthCredentials {
  }
}
