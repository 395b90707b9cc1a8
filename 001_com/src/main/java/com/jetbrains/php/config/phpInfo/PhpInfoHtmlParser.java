/*
 * Reads phpinfo() output rendered as HTML, using jsoup, and fills the shared parser fields from
 * it. The first pass reads the key cells, those with class "e", to find the Zend loading flag, the
 * loaded ini file and the extra ini files. The second pass finds the xdebug version. The third
 * pass reads the xdebug directives. That order matters, because the third pass picks Xdebug 3 or
 * Xdebug 2 names from the version found in the second. It returns null when the text has no HTML
 * title, which lets the caller fall back to the plain-text parser.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.validation.configuration.PhpDebugConfiguration;
import com.jetbrains.php.debug.xdebug.XdebugUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PhpInfoHtmlParser extends PhpInfoParser {

  @Override
  public UserPhpInfo parse(String text, Project project) {

    Document document = Jsoup.parse(text);
    // Plain-text phpinfo output parses to a document with an empty title, so a null result here
    // means "not HTML" rather than "no data".
    if (document.title().isEmpty()) {
      return null;
    }

    Element body = document.body();

    // In this layout a key cell has class "e", and its value sits in the next sibling cell.
    Elements elements = body.getElementsByClass("e");

    for (Element element : elements) {
      if (element.childNodeSize() > 0) {
        String s = element.childNode(0).toString();

        if (ZEND_EXTENSION.equals(s)) {
          isLoadedByZendExtension = true;
        }

        if (LOADED_CONFIGURATION_FILE.equals(s)) {
          Element value = element.nextElementSibling();
          if (value != null) config = value.text();
        }

        // The value is a comma-separated list of paths, split into separate entries.
        if (ADDITIONAL_INI_FILES_PARSED.equals(s)) {
          Element sibling = element.nextElementSibling();
          if (sibling != null) {
            // /usr/local/etc/php/8.2/conf.d/docker-php-ext-xdebug.ini,
            additionalPhpIni = StringUtil.split(sibling.text(), ",");
          }
        }
      }
    }

    // The xdebug module heading is found by its name attribute. Its parent's next sibling holds
    // the first value cell, class "v", which carries the version string.
    Elements title = body.getElementsByAttributeValue("name", "module_xdebug");

    for (Element element : title) {
      if (element.text().equals("xdebug")) {
        Element parent = title.get(0).parent();
        if (parent != null) {
          Element sibling = parent.nextElementSibling();

          if (sibling != null) {
            xDebugVersion = sibling.getElementsByClass("v").get(0).text();
          }
        }
      }
    }

    // Every element whose own text mentions xdebug is checked against the exact directive names.
    // Its next sibling supplies the value.
    Elements xdebug = body.getElementsContainingOwnText("xdebug");

    for (Element element : xdebug) {
      String s = element.text();
      Element elementSibling = element.nextElementSibling();

      if (elementSibling != null) {
        String valueText = elementSibling.text();

        // Xdebug 3 renamed the remote_* directives, so only one naming scheme is read, chosen by
        // the detected version.
        if (XdebugUtil.isAtLeastXdebug3(xDebugVersion)) {

          if (CLIENT_PORT.equals(s)) {
            port = valueText;
          }

          if (CLIENT_HOST.equals(s)) {
            host = valueText;
          }

          if (MODE.equals(s)) {
            mode = valueText;
          }

          if (LOG.equals(s)) {
            log = valueText;
          }

          if (START_WITH_REQUEST.equals(s)) {
            startWithRequest = valueText;
          }

          if (START_UPON_ERROR.equals(s)) {
            startUponError = valueText;
          }

          if (DISCOVER_CLIENT_HOST.equals(s)) {
            // Any value other than exactly "Off" counts as enabled.
            discoverClientHost = !valueText.equals(OFF);
          }

          if (CLIENT_DISCOVERY_HEADER.equals(s)) {
            clientDiscoveryHeader = valueText;
          }

          if (CLOUD_ID.equals(s)) {
            // The literal "no value" leaves cloudUserId null rather than storing that text.
            if (!NO_VALUE.equals(valueText)) {
              cloudUserId = valueText;
            }
          }
        }
        else {
          if (REMOTE_HANDLER.equals(s)) {
            protocol = valueText;
          }

          if (REMOTE_ENABLE.equals(s)) {
            isRemoteEnabled = !OFF.equals(valueText);
          }

          if (REMOTE_AUTOSTART.equals(s)) {
            autostartEnabled = !OFF.equals(valueText);
          }

          if (REMOTE_HOST.equals(s)) {
            host = valueText;
          }

          if (REMOTE_PORT.equals(s)) {
            port = valueText;
          }

          if (REMOTE_MODE.equals(s)) {
            mode = valueText;
          }

          if ((REMOTE_LOG.equals(s))) {
            log = valueText;
          }

          if ((REMOTE_CONNECT_BACK.equals(s))) {
            // Any value other than exactly Off counts as enabled.
            isConnectBack = !OFF.equals(valueText);
          }
        }
      }
    }

    // The values not found in the page keep the defaults set on PhpInfoParser.
    PhpDebugConfiguration configuration =
      getConfiguration(xDebugVersion, isLoadedByZendExtension, protocol, log, host, port,
                          mode, startWithRequest, startUponError, isConnectBack, discoverClientHost, isRemoteEnabled, autostartEnabled, clientDiscoveryHeader, cloudUserId, project);

    return new UserPhpInfo(config, additionalPhpIni, xDebugVersion, configuration);
  }
}
