/*
 * Holds one HTTP request's method, query string, body and body format. Each starts as GET, empty
 * text or TEXT, and each getter's @Attribute gives the name under which the XML serializer stores
 * that value.
 */
package com.jetbrains.php.run.httpRequest;

import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;

/**
 * The request an HTTP request run configuration sends: its method, query string (without "?") and,
 * for POST, its body as text or as form fields ("a=1&b=2").
 */
public class PhpHttpRequestSettings {
  /**
   * Only these two methods exist, and the editor's combo box offers exactly them.
   */
  public enum RequestMethod {GET, POST}

  public enum RequestBodyFormat {TEXT, FORM}

  private RequestMethod myRequestMethod = RequestMethod.GET;
  private String myQueryString = "";
  private String myRequestBody = "";
  private RequestBodyFormat myRequestBodyFormat = RequestBodyFormat.TEXT;

  @Attribute("method")
  @NotNull
  public RequestMethod getRequestMethod() {
    return myRequestMethod;
  }

  public void setRequestMethod(@NotNull RequestMethod requestMethod) {
    myRequestMethod = requestMethod;
  }

  @Attribute("query")
  @NotNull
  public String getQueryString() {
    return myQueryString;
  }

  public void setQueryString(@NotNull String queryString) {
    myQueryString = queryString;
  }

  @Attribute("body")
  @NotNull
  public String getRequestBody() {
    return myRequestBody;
  }

  public void setRequestBody(@NotNull String requestBody) {
    myRequestBody = requestBody;
  }

  @Attribute("body_format")
  @NotNull
  public RequestBodyFormat getRequestBodyFormat() {
    return myRequestBodyFormat;
  }

  public void setRequestBodyFormat(@NotNull RequestBodyFormat requestBodyFormat) {
    myRequestBodyFormat = requestBodyFormat;
  }
}
