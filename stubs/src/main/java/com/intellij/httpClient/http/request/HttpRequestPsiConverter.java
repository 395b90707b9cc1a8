// Stand-in for the HTTP client plug-in's HttpRequestPsiConverter: a request as the text of a request file
// ("METHOD URL", header lines, a blank line and the body) and back.
package com.intellij.httpClient.http.request;

import com.intellij.httpClient.execution.RestClientRequest;
import com.intellij.httpClient.execution.auth.HttpClientAuthData;
import com.intellij.httpClient.execution.auth.HttpRequestAuthCredentials;
import com.intellij.httpClient.execution.auth.HttpRequestAuthScope;
import com.intellij.httpClient.http.request.psi.HttpRequest;
import com.intellij.httpClient.http.request.run.HttpRequestValidationException;

public final class HttpRequestPsiConverter {
  private static final String AUTHORIZATION = "Authorization";

  private HttpRequestPsiConverter() {
  }

  public static String getSeparator() {
    return "###";
  }

  public static String toPsiHttpRequest(RestClientRequest request) {
    StringBuilder text = new StringBuilder(request.httpMethod).append(' ').append(request.getURL()).append('\n');
    if (request.authData != null && request.authData.credentials() instanceof HttpRequestAuthCredentials.UsernamePassword credentials) {
      text.append(AUTHORIZATION).append(": ").append(request.authData.scope().scheme()).append(' ')
        .append(credentials.username()).append(' ').append(credentials.password()).append('\n');
    }
    for (RestClientRequest.KeyValuePair header : request.headers) text.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
    if (request.haveTextToSend) text.append('\n').append(request.textToSend).append('\n');
    return text.toString();
  }

  /**
   * This reads the request's text after variable substitution, line by line: the request line,
   * then headers up to the first blank line, then the body. The plug-in instead reads the
   * request's PSI elements. A first line without both a method and a URL throws
   * HttpRequestValidationException.
   */
  public static RestClientRequest toRestClientRequest(HttpRequest psi, HttpRequestVariableSubstitutor substitutor) throws HttpRequestValidationException {
    String[] lines = substitutor.substitute(psi.getText()).split("\n", -1);
    String[] requestLine = lines[0].trim().split("\\s+");
    if (requestLine.length < 2) throw new HttpRequestValidationException("No method and URL in " + lines[0]);
    RestClientRequest request = new RestClientRequest();
    request.httpMethod = requestLine[0];
    String url = requestLine[1];
    int query = url.indexOf('?');
    int path = url.indexOf('/', url.indexOf("://") + 3);
    request.urlBase = path < 0 ? (query < 0 ? url : url.substring(0, query)) : url.substring(0, path);
    request.urlPath = path < 0 ? "" : url.substring(path, query < 0 ? url.length() : query);
    if (query >= 0) {
      for (String pair : url.substring(query + 1).split("&")) {
        String[] parts = pair.split("=", 2);
        request.parameters.add(new RestClientRequest.KeyValuePair(parts[0], parts.length > 1 ? parts[1] : ""));
      }
      request.parametersEnabled = true;
    }
    int line = 1;
    for (; line < lines.length && !lines[line].isBlank(); line++) {
      String[] header = lines[line].split(":", 2);
      String value = header.length > 1 ? header[1].trim() : "";
      String[] auth = value.split(" ");
      if (header[0].trim().equals(AUTHORIZATION) && auth.length == 3) {
        request.authData = new HttpClientAuthData(new HttpRequestAuthScope(auth[0]), new HttpRequestAuthCredentials.UsernamePassword(auth[1], auth[2]));
      }
      else {
        request.headers.add(new RestClientRequest.KeyValuePair(header[0].trim(), value));
      }
    }
    String body = line + 1 < lines.length ? String.join("\n", java.util.Arrays.copyOfRange(lines, line + 1, lines.length)).strip() : "";
    request.haveTextToSend = !body.isEmpty();
    request.textToSend = request.haveTextToSend ? body : null;
    return request;
  }
}
