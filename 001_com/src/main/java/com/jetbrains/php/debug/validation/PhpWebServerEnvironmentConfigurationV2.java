/*
 * Parses the newer format of the validation script's reply, where each element is recognized by
 * its section_name attribute rather than its tag name. The static parse hides the base class's
 * parse and repeats its steps. It reads and joins the reply, runs SAX over it with external
 * entities and DTDs disabled, collects values in Ref holders and builds the result. Element names
 * play no part in matching, and the returned object is created with the base class constructor.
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

public class PhpWebServerEnvironmentConfigurationV2 extends PhpWebServerEnvironmentConfiguration {

  /**
   * Log output is filed under the base class's logger category.
   */
  private static final Logger LOG = Logger.getInstance(PhpWebServerEnvironmentConfiguration.class);

  public PhpWebServerEnvironmentConfigurationV2(@Nullable String configurationFile,
                                                @Nullable String additionalPhpIni,
                                                @Nullable String serverName,
                                                @Nullable String remoteAddr,
                                                @NotNull List<PhpDebugConfiguration> debugConfigurations,
                                                boolean ping,
                                                boolean docker,
                                                boolean phpstorm_response,
                                                String os) {
    // Every value is passed unchanged to the base constructor.
    super(configurationFile, additionalPhpIni, serverName, remoteAddr, debugConfigurations, ping, docker, phpstorm_response, os);
  }

  public static @NotNull PhpWebServerEnvironmentConfiguration parse(@NotNull final Project project, @NotNull BufferedReader bufferedReader)
    throws PhpWebServerValidationException {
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
      // An absent or empty first line is reported as an empty reply, even when later lines have
      // content.
      if (line == null || StringUtil.isEmpty(line)) {
        throw new PhpWebServerValidationException(PhpBundle.message("php.web.server.validation.script.result.is.empty"), null);
      }
      result.append(line);
      // Lines are concatenated without separators, so "<a>\n<b/>" becomes "<a><b/>"; only
      // attributes are read afterwards.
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
          // Only section_name decides the branch, so any tag with section_name="Loaded php.ini"
          // matches. The first non-empty path wins and later ones are ignored.
          if ("Loaded php.ini".equals(attributes.getValue("section_name"))) {
            String path = attributes.getValue("path");
            if (StringUtil.isNotEmpty(path) && configurationFile.isNull()) {
              configurationFile.set(path);
            }
          }
          else if ("Additional php.ini".equals(attributes.getValue("section_name"))) {
            String files = attributes.getValue("files");
            // Each later non-empty files value replaces the previous one.
            if (StringUtil.isNotEmpty(files)) {
              additionalPhpIni.set(files);
            }
          }
          else if ("Debugger".equals(attributes.getValue("section_name"))) {
            // Adds one entry per Debugger section in document order, and duplicates are kept.
            debuggers.add(PhpDebugConfiguration.parse(project, attributes));
          }
          else if ("Server".equals(attributes.getValue("section_name"))) {
            // Each Server section overwrites all three values, setting null where an attribute is
            // absent. So os may become null instead of "".
            serverName.set(attributes.getValue("server_name"));
            remoteAddr.set(attributes.getValue("client_host"));
            os.set(attributes.getValue("server_OS"));
          }
          else if ("Xdebug Connection".equals(attributes.getValue("section_name"))) {
            // This section takes the place of the older ping element. Both statuses must equal
            // "OK" exactly, so "ok" gives false.
            ping.set("OK".equals(attributes.getValue("status")));
            phpstorm.set("OK".equals(attributes.getValue("PhpStorm_status")));
          }
          else if ("Docker".equals(attributes.getValue("section_name"))) {
            // Only the exact value "YES" marks the server as running inside Docker.
            docker.set("YES".equals(attributes.getValue("inside_docker")));
          }
        }
      });
      // Trimming removes whitespace ahead of an XML declaration, which would otherwise make the
      // parse fail.
      xr.parse(new InputSource(new StringReader(result.toString().trim())));
    }
    catch (SAXException e) {
      // The joined reply is logged in full so malformed script output can be inspected.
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
    // Sections missing from the reply leave null strings, false flags, an empty debugger list and
    // "" for os.
    return new PhpWebServerEnvironmentConfiguration(configurationFile.get(), additionalPhpIni.get(), serverName.get(), remoteAddr.get(),
                                                    debuggers, ping.get(), docker.get(), phpstorm.get(), os.get());
  }
}
