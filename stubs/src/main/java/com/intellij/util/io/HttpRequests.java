// Stand-in for the platform's HttpRequests: a GET request to the URL given, through java.net; the processor reads the
// response. An answer with an error status throws HttpStatusException.
package com.intellij.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public final class HttpRequests {
  private HttpRequests() {
  }

  public static RequestBuilder request(String url) {
    return new RequestBuilder(url);
  }

  @FunctionalInterface
  public interface RequestProcessor<T> {
    T process(Request request) throws IOException;
  }

  public interface Request {
    URLConnection getConnection() throws IOException;

    InputStream getInputStream() throws IOException;

    BufferedReader getReader() throws IOException;
  }

  public static final class HttpStatusException extends IOException {
    public HttpStatusException(String message) {
      super(message);
    }
  }

  public static final class RequestBuilder {
    private final String myUrl;
    private int myConnectTimeout = 10000;
    private String myUserAgent;

    private RequestBuilder(String url) {
      myUrl = url;
    }

    public RequestBuilder connectTimeout(int milliseconds) {
      myConnectTimeout = milliseconds;
      return this;
    }

    public RequestBuilder productNameAsUserAgent() {
      // The user agent is a fixed placeholder; the platform sends the product's name and version.
      myUserAgent = "IDE";
      return this;
    }

    public <T> T connect(RequestProcessor<T> processor) throws IOException {
      URLConnection connection;
      try {
        connection = URI.create(myUrl).toURL().openConnection();
      }
      catch (IllegalArgumentException e) {
        throw new IOException("Wrong URL: " + myUrl, e);
      }
      connection.setConnectTimeout(myConnectTimeout);
      if (myUserAgent != null) connection.setRequestProperty("User-Agent", myUserAgent);
      if (connection instanceof HttpURLConnection http) {
        int status = http.getResponseCode();
        if (status >= 400) throw new HttpStatusException("Request to " + myUrl + " failed with status " + status);
      }
      URLConnection opened = connection;
      try {
        return processor.process(new Request() {
          @Override
          public URLConnection getConnection() {
            return opened;
          }

          @Override
          public InputStream getInputStream() throws IOException {
            return opened.getInputStream();
          }

          @Override
          public BufferedReader getReader() throws IOException {
            // Always decodes as UTF-8, while the platform takes the charset the response's
            // Content-Type declares.
            return new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8));
          }
        });
      }
      finally {
        if (connection instanceof HttpURLConnection http) http.disconnect();
      }
    }
  }
}
