// Stand-in for the HTTP client plug-in's HttpClientAuthData: the credentials of a request and the scheme they are sent in.
package com.intellij.httpClient.execution.auth;

public record HttpClientAuthData(HttpRequestAuthScope scope, HttpRequestAuthCredentials credentials) {
}
