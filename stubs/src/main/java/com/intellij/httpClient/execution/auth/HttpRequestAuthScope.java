// Stand-in for the HTTP client plug-in's HttpRequestAuthScope: the auth scheme (Basic, Digest, NTLM).
package com.intellij.httpClient.execution.auth;

public record HttpRequestAuthScope(String scheme) {
}
