// Stand-in for the HTTP client plug-in's RestClientRequest: an HTTP request as the client sends it (method, URL base and
// path, query parameters, auth, headers and body).
package com.intellij.httpClient.execution;

import com.intellij.httpClient.execution.auth.HttpClientAuthData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RestClientRequest {
  public String httpMethod = "GET";
  public String urlBase = "";
  public String urlPath = "";
  public List<KeyValuePair> parameters = new ArrayList<>();
  public boolean parametersEnabled;
  public HttpClientAuthData authData;
  public List<KeyValuePair> headers = new ArrayList<>();
  public String textToSend;
  public boolean haveTextToSend;
  /** The cookies sent with the request. */
  public List<Biscuit> biscuits = new ArrayList<>();

  /** The URL the request goes to, with its query string where parameters are enabled. */
  public String getURL() {
    String query = createQueryString();
    return urlBase + urlPath + (query.isEmpty() ? "" : "?" + query);
  }

  public String createQueryString() {
    if (!parametersEnabled) return "";
    return parameters.stream().map(pair -> pair.getKey() + "=" + pair.getValue()).collect(Collectors.joining("&"));
  }

  /** A cookie: name and value, the path and domain it is sent to, its expiry date (-1 for none). */
  public static class Biscuit {
    private String myName;
    private String myValue;
    private String myPath;
    private String myDomain;
    private long myDate;

    public String getName() {
      return myName;
    }

    public void setName(String name) {
      myName = name;
    }

    public String getValue() {
      return myValue;
    }

    public void setValue(String value) {
      myValue = value;
    }

    public void setPath(String path) {
      myPath = path;
    }

    public void setDomain(String domain) {
      myDomain = domain;
    }

    public void setDate(long date) {
      myDate = date;
    }
  }

  /** A header or query parameter. */
  public record KeyValuePair(String key, String value) {
    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }
  }
}
