/*
 * Collects PHP interpreter details from an XML description through SAX callbacks, then packages
 * them into persisted and non-persisted info objects. The parser must feed the whole document to
 * startElement first, because each element only fills fields on the handler. getPhpInfos is called
 * afterwards: it checks that the required fields were seen and builds both results from the same
 * collected state. Elements with names it does not know are ignored, and no text content is read,
 * only attributes.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PhpInfoHandler extends DefaultHandler {
  private String myVersion;
  private String myHhvmVersion;
  private String myPathSeparator;
  private String myConfigurationFile;
  private String myAdditionalPhpIni;
  private String myPhpCliPath;
  private String myPhpCgiPath;
  /**
   * One entry per debugger element, kept in document order.
   */
  private final List<PhpDebuggerInfo> myDebuggers = new SmartList<>();
  /**
   * A set, so an extension name listed twice is stored once.
   */
  private final Set<String> myExtensions = new HashSet<>();
  /**
   * A later option with the same name overwrites the earlier value. This map object is passed to
   * both results of getPhpInfos.
   */
  private final Map<String, String> myConfigurationOptions = new HashMap<>();
  private String myRemoteHost;
  @NlsSafe private String myWarning;

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if ("php".equals(qName)) {
      myPathSeparator = attributes.getValue("path_separator");
      myVersion = attributes.getValue("version");
    }
    else if ("path_to_ini".equals(qName)) {
      String path = attributes.getValue("path");
      // The first non-empty path wins and later ones are ignored, whereas additional_php_ini,
      // php-cli and php-cgi keep the last non-empty value.
      if (StringUtil.isNotEmpty(path) && StringUtil.isEmpty(myConfigurationFile)) {
        myConfigurationFile = path;
      }
    }
    else if ("additional_php_ini".equals(qName)) {
      String files = attributes.getValue("files");
      if (StringUtil.isNotEmpty(files)) {
        myAdditionalPhpIni = files;
      }
    }
    else if ("debugger".equals(qName)) {
      String extension = attributes.getValue("debug_extension");
      // A missing or empty debug_extension gives a null list rather than an empty one.
      SmartList<String> debugExtensions = StringUtil.isEmpty(extension) ? null : new SmartList<>(extension);
      myDebuggers.add(new PhpDebuggerInfo(attributes.getValue("name"), attributes.getValue("version"), debugExtensions));
    }
    else if ("php-cli".equals(qName)) {
      String path = attributes.getValue("path");
      if (StringUtil.isNotEmpty(path)) {
        myPhpCliPath = path;
      }
    }
    else if ("php-cgi".equals(qName)) {
      String path = attributes.getValue("path");
      if (StringUtil.isNotEmpty(path)) {
        myPhpCgiPath = path;
      }
    }
    else if ("extension".equals(qName)) {
      myExtensions.add(attributes.getValue("name"));
    }
    else if ("configuration_option".equals(qName)) {
      String optionName = attributes.getValue("name");
      String optionValue = attributes.getValue("global_value");
      myConfigurationOptions.put(optionName, optionValue);
    }
    else if (("ssh".equals(qName) || "wsl2".equals(qName)) && StringUtil.isEmpty(myRemoteHost)) {
      myRemoteHost = attributes.getValue("host");
    }
    else if ("warning".equals(qName)) {
      myWarning = attributes.getValue("message");
    }
    else if ("hhvm".equals(qName)) {
      myHhvmVersion = attributes.getValue("version");
    }
  }

  @NotNull
  public Pair<PhpInfo, PhpNonPersistedInfo> getPhpInfos() throws PhpInfoParseException {
    if (StringUtil.isEmpty(myVersion)) {
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "php version"));
    }
    if (StringUtil.isEmpty(myPathSeparator)) {
      throw new PhpInfoParseException(PhpBundle.message("php.info.parse.exception", "path separator"));
    }
    // Any non-empty hhvm version marks the binary as HHVM. Otherwise it is plain PHP.
    PhpBinaryType type = StringUtil.isEmpty(myHhvmVersion) ? PhpBinaryType.PHP : PhpBinaryType.HHVM;
    return new Pair<>(
      new PhpInfo(myVersion, myPathSeparator, myDebuggers,
                  myExtensions, myConfigurationOptions, myConfigurationFile, myAdditionalPhpIni, myPhpCliPath, myPhpCgiPath,
                  myRemoteHost, myWarning, type),
      new PhpNonPersistedInfo(myConfigurationOptions)
    );
  }


  public static class PhpInfoParseException extends Exception {
    public PhpInfoParseException(String message) {
      super(message);
    }
  }
}
