/*
 * Holds a web run configuration's saved settings (server name, browser, start URL and HTTPS flag)
 * and turns them into a browser launch. Plain runs and the debug runner both end in doExecute: the
 * run state passes an empty query and the debug runner passes the debugger's query. The URL is
 * built from the named server's host and port, a scheme chosen by the HTTPS flag, and the start
 * URL. checkConfiguration builds the same URL to warn when it is malformed.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserReferenceConverter;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.util.PhpUrlUtil;
import com.jetbrains.php.util.QueryString;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a web run configuration that opens the start URL of a configured PHP server in a browser.
 */
public class PhpWebAppRunConfiguration extends PhpRunConfiguration<PhpWebAppRunConfiguration.Settings> {
  public static class Settings {
    private WebBrowser myBrowser;
    private String myStartUrl = "/";
    private String myServerName;
    private boolean isHTTPS = false;

    @Attribute("server_name")
    public String getServerName() {
      return myServerName;
    }

    public void setServerName(String serverName) {
      myServerName = serverName;
    }

    /**
     * The browser is stored through a converter as a reference, not as a full browser object.
     */
    @Attribute(converter = WebBrowserReferenceConverter.class)
    public WebBrowser getBrowser() {
      return myBrowser;
    }

    public void setBrowser(WebBrowser browser) {
      myBrowser = browser;
    }

    @Attribute("start_url")
    public String getStartUrl() {
      return myStartUrl;
    }

    public void setStartUrl(String startUrl) {
      myStartUrl = startUrl;
    }

    @Attribute("is_https")
    public boolean isHTTPS() {
      return isHTTPS;
    }

    public void setHTTPS(boolean HTTPS) {
      isHTTPS = HTTPS;
    }
  }

  public PhpWebAppRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @Override
  @NotNull
  protected Settings createSettings() {
    return new Settings();
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpWebAppRunConfigurationEditor(getProject());
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) {
    // A plain run starts no process and only opens the browser, so there is no execution result
    // and null is returned.
    return new RunProfileState() {
      @Override
      public ExecutionResult execute(Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
        // An empty query means the start URL is opened without any debug parameters.
        doExecute(QueryString.empty());
        return null;
      }
    };
  }

  /**
   * Opens the configured start URL in the browser with the given query appended.
   *
   * NB: this run configuration is used both for running and debugging.
   */
  public void doExecute(@NotNull QueryString queryString) {
    Settings settings = getSettings();
    PhpServer server = PhpProjectConfigurationFacade.getInstance(getProject()).findServer(settings.getServerName());
    String host = server.getHost();
    // With is_https set, the server's host and port are combined with "https" and the start URL,
    // for example "/" by default; otherwise "http" is used.
    String url = PhpDebugUtil.createUrl(host, server.getPort(), settings.isHTTPS ? "https" : "http", settings.getStartUrl());

    // The query is joined onto the start URL, which is how the debug runner's session parameters
    // reach the server.
    BrowserLauncher.getInstance().browse(PhpUrlUtil.joinUrl(url, queryString), settings.getBrowser(), getProject());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    final Settings settings = getSettings();
    String serverName = settings.getServerName();
    // Server validation is left to PhpRunUtil, which returns the server whose host and port are
    // used for the URL check below.
    PhpServer server = PhpRunUtil.checkServerConfigurationByServerName(getProject(), serverName);

    final String startUrl = settings.getStartUrl();
    final String host = server.getHost();

    final String fullStartUrl = PhpDebugUtil.createUrl(host, server.getPort(), settings.isHTTPS ? "https" : "http", startUrl);

    // The URL object is built only to parse the string; a parse failure is the only outcome that
    // matters.
    try {
      //noinspection ResultOfObjectAllocationIgnored
      new URL(fullStartUrl);
    }
    catch (MalformedURLException ignored) {
      // A malformed URL is reported as a warning rather than an error, and the message carries the
      // full built URL.
      throw new RuntimeConfigurationWarning(PhpBundle.message("PhpWebAppRunConfigurationEditor.malformed.start.url", fullStartUrl));
    }
  }
}
