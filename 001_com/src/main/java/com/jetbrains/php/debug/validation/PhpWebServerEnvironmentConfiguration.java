/*
 * Holds what a validation script reported about a PHP web server, and builds that from the
 * script's XML reply. parse reads the whole reply and runs a SAX handler over it. The handler
 * copies attributes of known element names into local Ref holders, and the collected values are
 * then passed to the constructor. Getters expose the ini paths, server name, client address, OS
 * and debugger list, while the connection and Docker flags are package-visible fields. Read and
 * parse failures are turned into PhpWebServerValidationException with a description for the user.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.validation.configuration.PhpDebugConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class PhpWebServerEnvironmentConfiguration {
  private static final Logger LOG = Logger.getInstance(PhpWebServerEnvironmentConfiguration.class);
  private final String myConfigurationFile;
  private final String myServerName;
  private final String myRemoteAddr;
  private final String myAdditionalPhpIni;
  private final List<PhpDebugConfiguration> myDebugConfigurations;
  /**
   * True only when a ping element's status attribute was exactly "OK"; false when no such element
   * appeared.
   */
  boolean hostIsAccessible;
  /**
   * True only when a ping element's second status attribute was exactly "OK"; false otherwise.
   */
  boolean phpstormIsReady;
  private final String myOs;
  /**
   * The constructor always overwrites this initializer with the value of the Docker element's
   * inside_docker attribute being "YES".
   */
  boolean myDocker = false;

  public PhpWebServerEnvironmentConfiguration(@Nullable String configurationFile,
                                              @Nullable String additionalPhpIni,
                                              @Nullable String serverName,
                                              @Nullable String remoteAddr,
                                              @NotNull List<PhpDebugConfiguration> debugConfigurations,
                                              boolean ping,
                                              boolean docker,
                                              boolean phpstorm_response,
                                              String os) {
    myConfigurationFile = configurationFile;
    myAdditionalPhpIni = additionalPhpIni;
    myServerName = serverName;
    myRemoteAddr = remoteAddr;
    // The caller's list is stored as passed, and getDebugConfigurations returns that same
    // instance.
    myDebugConfigurations = debugConfigurations;
    hostIsAccessible = ping;
    myDocker = docker;
    phpstormIsReady = phpstorm_response;
    myOs = os;
  }

  public static @NotNull PhpWebServerEnvironmentConfiguration parse(@NotNull final Project project, @NotNull BufferedReader bufferedReader)
    throws PhpWebServerValidationException {
    // The anonymous handler can only write to effectively final locals, so results go into Ref
    // holders. Flags start false and os starts as "", and these defaults survive only when the
    // matching element never appears.
    final List<PhpDebugConfiguration> debuggers = new SmartList<>();
    final Ref<String> additionalPhpIni = new Ref<>(null);
    final Ref<String> configurationFile = new Ref<>();
    final Ref<String> serverName = new Ref<>(null);
    final Ref<String> remoteAddr = new Ref<>(null);
    final Ref<Boolean> ping = new Ref<>(false);
    final Ref<Boolean> phpstorm = new Ref<>(false);
    final Ref<Boolean> docker = new Ref<>(false);
    final Ref<String> os = new Ref<>("");
    StringBuilder result = new StringBuilder();
    String line;
    try {
      line = bufferedReader.readLine();
      // Only the first line is checked. A reply whose first line is empty throws here even if
      // later lines hold XML.
      if (line == null || StringUtil.isEmpty(line)) {
        throw new PhpWebServerValidationException(PhpBundle.message("php.web.server.validation.script.result.is.empty"), null);
      }
      result.append(line);
      // Lines are joined without separators, so "<a>\n<b/>" becomes "<a><b/>". The handler reads
      // only attributes, so lost line breaks in text content do not affect it.
      while ((line = bufferedReader.readLine()) != null) {
        result.append(line);
      }
      XMLReader xr = XMLReaderFactory.createXMLReader();
      // The response comes from a remote server, so external entities and DTDs must not be resolved
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      xr.setContentHandler(new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
          if ("path_to_ini".equals(qName)) {
            String path = attributes.getValue("path");
            // The first non-empty path is kept, and later path_to_ini elements cannot replace it.
            if (StringUtil.isNotEmpty(path) && configurationFile.isNull()) {
              configurationFile.set(path);
            }
          }
          else if ("additional_php_ini".equals(qName)) {
            String files = attributes.getValue("files");
            // Unlike the ini path, each later non-empty files value replaces the earlier one.
            if (StringUtil.isNotEmpty(files)) {
              additionalPhpIni.set(files);
            }
          }
          else if ("debugger".equals(qName)) {
            // Adds one entry per debugger element in document order; repeated debuggers are all
            // kept.
            debuggers.add(PhpDebugConfiguration.parse(project, attributes));
          }
          else if ("server".equals(qName)) {
            // Each server element overwrites all three values, using null where an attribute is
            // missing. So os can end up null rather than its "" default.
            serverName.set(attributes.getValue("server_name"));
            remoteAddr.set(attributes.getValue("client_host"));
            os.set(attributes.getValue("server_OS"));
          }
          else if ("ping".equals(qName)) {
            // The comparison is exact and case-sensitive, so a status of "ok" yields false.
            ping.set("OK".equals(attributes.getValue("status")));
            phpstorm.set("OK".equals(attributes.getValue("PhpStorm_status")));
          }
          else if ("Docker".equals(qName)) {
            docker.set("YES".equals(attributes.getValue("inside_docker")));
          }
        }
      });
      // trim drops whitespace before an XML declaration, which the parser would otherwise reject.
      xr.parse(new InputSource(new StringReader(result.toString().trim())));
    }
    catch (SAXException e) {
      // The raw joined reply is logged before the error so the malformed output can be examined.
      LOG.warn(result.toString());
      LOG.warn(e);
      String description =
        "The failure may be caused by path mappings misconfiguration or warnings during script execution.<br>" +
        "If mappings are properly configured please report the <a href=\"https://youtrack.jetbrains.com/issues/WI#newissue=yes\">issue</a> " +
        "with attached IDE log files (from 'Help|Show Log in Files').";

      throw new PhpWebServerValidationException(PhpBundle.message("php.web.server.validation.script.result.wrong.format"), description);
    }
    catch (IOException e) {
      LOG.warn(e);
      String description =
        "The failure may be caused by request interruption.<br>Please check that the connection to the server is stable and try again.";

      throw new PhpWebServerValidationException(PhpBundle.message("php.web.server.validation.failed.to.fetch.script.result"),
                                                description);
    }
    // Values not found in the reply stay at their defaults: null strings, false flags, "" for os
    // and an empty debugger list.
    return new PhpWebServerEnvironmentConfiguration(configurationFile.get(), additionalPhpIni.get(), serverName.get(), remoteAddr.get(),
                                                    debuggers, ping.get(), docker.get(), phpstorm.get(), os.get());
  }

  @Nullable
  public String getConfigurationFile() {
    return myConfigurationFile;
  }

  @Nullable
  public String getAdditionalPhpIni() {
    return myAdditionalPhpIni;
  }

  @Nullable
  public String getServerName() {
    return myServerName;
  }

  @Nullable
  public String getRemoteAddr() {
    return myRemoteAddr;
  }

  public String getOs() {
    return myOs;
  }

  public @NotNull List<PhpDebugConfiguration> getDebugConfigurations() {
    return myDebugConfigurations;
  }
}
