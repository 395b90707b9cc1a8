/*
 * Sends one HTTP GET or POST request to a configured PHP server and prints the response body in a
 * console, highlighted by its content type. The run state's execute creates a debug process
 * handler and a console, then calls doExecute with an empty extra query string. doExecute builds
 * the request through createHttpMethod on the calling thread, then sends it on a pooled thread and
 * detaches the handler when that request finishes or fails. Errors reach the handler as stderr
 * text. checkConfiguration validates the same server, host and start URL ahead of a run.
 */
package com.jetbrains.php.run.httpRequest;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.impl.ConsoleViewUtil;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpUrlUtil;
import com.jetbrains.php.util.QueryString;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHttpRequestRunConfiguration extends PhpRunConfiguration<PhpHttpRequestRunConfiguration.Settings> {

  /**
   * Persisted run settings, mapped to XML by the xmlb annotations on the getters; defaults are the
   * path "/", no server and plain http.
   */
  public static class Settings {
    /**
     * Path appended to the server's host and port in both createHttpMethod and checkConfiguration.
     */
    private String myUrl = "/";
    /**
     * Stays null until a server is chosen; createHttpMethod throws a ConfigurationException when
     * no server is found under this name.
     */
    private String myServerName = null;
    private PhpHttpRequestSettings myHttpRequestSettings = new PhpHttpRequestSettings();
    private boolean isHTTPS = false;

    @Attribute("server_name")
    public String getServerName() {
      return myServerName;
    }

    public void setServerName(String serverName) {
      myServerName = serverName;
    }

    @Attribute("url")
    public String getUrl() {
      return myUrl;
    }

    public void setUrl(String startUrl) {
      myUrl = startUrl;
    }

    /**
     * surroundWithTag = false writes the request settings' fields into the same element instead of
     * a nested wrapper tag.
     */
    @NotNull
    @Property(surroundWithTag = false)
    public PhpHttpRequestSettings getHttpRequestSettings() {
      return myHttpRequestSettings;
    }

    public void setHttpRequestSettings(@NotNull PhpHttpRequestSettings httpRequestSettings) {
      myHttpRequestSettings = httpRequestSettings;
    }

    @Attribute("https")
    public boolean isHTTPS() {
      return isHTTPS;
    }

    public void setHTTPS(boolean HTTPS) {
      isHTTPS = HTTPS;
    }
  }

  public PhpHttpRequestRunConfiguration(@NotNull Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected Settings createSettings() {
    return new Settings();
  }

  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpHttpRequestRunConfigurationEditor(getProject());
  }

  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) {
    return new RunProfileState() {
      @Override
      public ExecutionResult execute(Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
        // Stands in for a process: no OS process is started, and the handler is only used to carry
        // error text and signal termination.
        DefaultDebugProcessHandler processHandler = new DefaultDebugProcessHandler();

        final ConsoleViewImpl console = new ConsoleViewImpl(getProject(), true);

        return doExecute(processHandler, console, QueryString.empty());
      }
    };
  }

  /**
   * Returns the console and handler at once, before any response arrives; output and termination
   * follow asynchronously from the pooled task.
   */
  @NotNull
  public ExecutionResult doExecute(@NotNull final ProcessHandler processHandler,
                                   @NotNull final ConsoleViewImpl console, @NotNull QueryString queryString) {
    // A fresh client is created for every execution.
    HttpClient httpClient = HttpClients.createDefault();
    try {
      // Built on the calling thread so that server, host or URL problems are reported by the catch
      // below, without starting the pooled task.
      final HttpRequestBase httpMethod = createHttpMethod(queryString);

      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        try {
          HttpResponse response = httpClient.execute(httpMethod);
          try {
            HttpEntity entity = response.getEntity();
            // A response can have no entity, or an entity without content; both cases end with the
            // generic fetch error.
            InputStream body = entity == null ? null : entity.getContent();
            if (body == null) {
              showError(processHandler, httpMethod, PhpBundle.message("PhpHttpRequestRunConfiguration.error.fetch.result"));
              return;
            }
            // getContentLength returns -1 when the length is unknown, so only an explicit zero
            // length consults the status line. Example: a 404 with an empty body prints its reason
            // phrase, while a 200 with an empty body falls through and prints nothing.
            long contentLength = entity.getContentLength();
            if (contentLength == 0) {
              // Empty response: use the status line to report a failed request
              StatusLine statusLine = response.getStatusLine();
              if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                showError(processHandler, httpMethod, statusLine.getReasonPhrase());
                return;
              }
            }

            // The body is decoded with the project's default charset, not with any charset
            // declared in the response's Content-Type.
            String defaultEncoding = EncodingProjectManager.getInstance(getProject()).getDefaultCharsetName();
            InputStreamReader reader = new InputStreamReader(body, defaultEncoding);
            char[] b = new char[4096];
            int len;
            StringBuilder output = new StringBuilder();
            // Reads in chunks of up to 4096 chars until read returns -1 at end of stream.
            while ((len = reader.read(b)) != -1) {
              output.append(new String(b, 0, len));
            }

            FileType fileType = getOutputFileType(response);
            ConsoleViewUtil.printAsFileType(console, output.toString(), fileType);
          }
          catch (IOException e) {
            showError(processHandler, httpMethod, e.getMessage());
          }
        }
        catch (Exception e) {
          // Catches failures from execute itself, such as a refused connection; a null message
          // makes showError fall back to the message without detail.
          showError(processHandler, httpMethod, e.getMessage());
        }
        finally {
          // Runs on every path, so the connection is freed and the run view always sees the
          // handler terminate.
          httpMethod.releaseConnection();
          processHandler.detachProcess();
        }
      });
    }
    catch (ConfigurationException e) {
      showError(processHandler, PhpBundle.message("PhpHttpRequestRunConfiguration.error.server.configuration", e.getMessage()));
      // The pooled task never started, so the handler has to be detached here or the run would
      // never end.
      processHandler.detachProcess();
    }

    return new DefaultExecutionResult(console, processHandler);
  }

  /**
   * Chooses console highlighting from the response MIME type. Example: "text/html; charset=UTF-8"
   * gives the MIME type "text/html", subtype "html", so HTML; "text/xml" gives XML;
   * "application/xml" stays plain text, because only "text/" types are inspected.
   */
  @NotNull
  private static FileType getOutputFileType(@NotNull HttpResponse response) {
    // getOrDefault falls back to the library's default content type when the entity declares none.
    ContentType contentType = ContentType.getOrDefault(response.getEntity());
    FileType fileType = FileTypes.PLAIN_TEXT;
    if (contentType != null) {
      String mimeType = contentType.getMimeType();
      if (StringUtil.isNotEmpty(mimeType) && mimeType.startsWith("text/")) {
        String subType = mimeType.substring("text/".length());
        if (subType.startsWith("html")) {
          fileType = HtmlFileType.INSTANCE;
        }
        else if (subType.startsWith("xml")) {
          fileType = XmlFileType.INSTANCE;
        }
      }
    }
    return fileType;
  }

  /**
   * Prefixes the error with the request URI so the console shows which address failed.
   */
  private static void showError(@NotNull ProcessHandler processHandler, @NotNull HttpRequestBase httpMethod, @Nullable String message) {
    final String url = httpMethod.getURI().toString();
    // A null or empty message selects the variant without a detail part.
    showError(processHandler, StringUtil.isEmpty(message)
                               ? PhpBundle.message("error.cannot.connect.to.0", url)
                               : PhpBundle.message("error.cannot.connect.to.0.1", url, message));
  }

  private static void showError(@NotNull ProcessHandler processHandler, @NotNull String message) {
    processHandler.notifyTextAvailable(message, ProcessOutputTypes.STDERR);
  }

  @NotNull
  private HttpRequestBase createHttpMethod(@NotNull QueryString queryString) throws ConfigurationException {
    final PhpHttpRequestRunConfiguration.Settings settings = getSettings();
    final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(getProject());
    final PhpServer server = facade.findServer(settings.getServerName());
    if (server == null) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.server.is.not.specified", settings.getServerName()));
    }
    String host = server.getHost();
    if (StringUtil.isEmpty(host)) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.host.is.not.specified", settings.getServerName()));
    }
    String protocol = settings.isHTTPS ? "https" : "http";
    String url = PhpDebugUtil.createUrl(host, server.getPort(), protocol, settings.getUrl());
    QueryString customQueryString = QueryString.parse(settings.getHttpRequestSettings().getQueryString());
    // Merges the query string stored in settings with the one passed in; the passed one is empty
    // when the run starts from getState.
    String query = PhpUrlUtil.joinQueryString(customQueryString.toString(), queryString);
    if (StringUtil.isNotEmpty(query)) {
      // If the built URL already holds a '?', for instance from a path like "/x?b=2", the query is
      // appended after '&', otherwise after '?'.
      url += url.contains("?") ? '&' : '?';
      url += query;
    }
    HttpRequestBase method;
    // The HttpGet and HttpPost constructors throw IllegalArgumentException on a malformed URI;
    // that is turned into a configuration error naming the server.
    try {
      PhpHttpRequestSettings.RequestMethod requestMethod = settings.getHttpRequestSettings().getRequestMethod();
      if (requestMethod == PhpHttpRequestSettings.RequestMethod.POST) {
        final HttpPost postMethod = new HttpPost(url);
        String body = settings.getHttpRequestSettings().getRequestBody();
        // A TEXT body is sent verbatim as UTF-8. Any other format is parsed into name/value pairs
        // and form-encoded with the JVM default charset.
        if (settings.getHttpRequestSettings().getRequestBodyFormat() == PhpHttpRequestSettings.RequestBodyFormat.TEXT) {
          postMethod.setEntity(new StringEntity(body, "UTF-8"));
        }
        else {
          List<NameValuePair> entities = new ArrayList<>();
          Map<String, String> parameters = PhpUrlUtil.parseParameters(body);
          for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            entities.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
          }
          postMethod.setEntity(new UrlEncodedFormEntity(entities, Charset.defaultCharset()));
        }
        method = postMethod;
      }
      else {
        // Any method other than POST results in a GET.
        method = new HttpGet(url);
      }
    }
    catch (IllegalArgumentException e) {
      throw new ConfigurationException(PhpBundle.message("PhpHttpRequestRunConfiguration.error.url.is.not.specified", settings.getServerName()));
    }
    return method;
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final PhpHttpRequestRunConfiguration.Settings settings = getSettings();
    final String serverName = settings.getServerName();
    PhpServer server = PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);
    String startUrl = settings.getUrl();

    String host = server.getHost();
    if (StringUtil.isEmpty(host)) {
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpHttpRequestRunConfiguration.error.host.is.not.specified",
                                                              settings.getServerName()));
    }
    String protocol = settings.isHTTPS ? "https" : "http";
    // Only the base start URL is validated here; the stored query string and the request body are
    // not joined in.
    String fullStartUrl = PhpDebugUtil.createUrl(host, server.getPort(), protocol, startUrl);
    try {
      // Constructed only to validate the URI, then discarded.
      new HttpGet(fullStartUrl);
    }
    catch (IllegalArgumentException e) {
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpWebAppRunConfigurationEditor.malformed.start.url", fullStartUrl));
    }
    catch (IllegalStateException e) {
      throw new RuntimeConfigurationWarning(e.getMessage());
    }

    String queryString = settings.getHttpRequestSettings().getQueryString();
    // createHttpMethod inserts its own '?' or '&' before the query, so a leading '?' would end up
    // doubled in the request URL.
    if (queryString.startsWith("?")) {
      throw new RuntimeConfigurationError(PhpBundle.message("dialog.message.query.string.cannot.start.with"));
    }
  }
}
