/*
 * Scans phpinfo() output as plain text, one line at a time, and fills the shared parser fields by
 * matching line prefixes. Once a line starting with "xdebug" is seen, the later lines are read as
 * xdebug settings. The version line is expected before the directives, because each later line is
 * read as an Xdebug 3 or Xdebug 2 setting according to the version found so far. Lines after
 * "Additional .ini files parsed" are gathered as continuation paths until a blank line or "PHP
 * API". getValueSubstring pulls the value from either the "key => value" layout or the
 * tab-separated layout.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.validation.configuration.PhpDebugConfiguration;
import com.jetbrains.php.debug.xdebug.XdebugUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PhpInfoRawParser extends PhpInfoParser {
  @Override
  public UserPhpInfo parse(String text, Project project) {
    // xDebugSection is never reset, so every line after the first xdebug line is checked for
    // directives. additionalFilesParsing stays on only while continuation lines of the ini-file
    // list follow.
    boolean xDebugSection = false, additionalFilesParsing = false;

    String[] content = StringUtil.splitByLines(text, false);

    for (String s : content) {
      if (s.startsWith(ZEND_EXTENSION)) {
        isLoadedByZendExtension = true;
      }

      if (s.startsWith("xdebug")) {
        xDebugSection = true;
      }

      if (s.startsWith(LOADED_CONFIGURATION_FILE)) {
        config = getValueSubstring(s, LOADED_CONFIGURATION_FILE);
      }

      if (xDebugSection) {
        // The version line may carry a leading escape sequence before "Version", and both forms
        // are accepted.
        if (s.startsWith("\u001B[0mVersion") || s.startsWith("Version")) {
          xDebugVersion = getValueSubstring(s, "Version");
        }

        if (s.startsWith(REMOTE_CONNECT_BACK)) {
          isConnectBack = !OFF.equals(getValueSubstring(s, REMOTE_CONNECT_BACK));
        }

        // Until a version of 3 or higher is read, the lines are matched against the Xdebug 2 names
        // in the else branch.
        if (XdebugUtil.isAtLeastXdebug3(xDebugVersion)) {

          if (s.startsWith(CLIENT_HOST)) {
            host = getValueSubstring(s, CLIENT_HOST);
          }

          if (s.contains(CLIENT_PORT)) {
            port = getValueSubstring(s, CLIENT_PORT);
          }

          if (s.startsWith(MODE)) {
            mode = getValueSubstring(s, MODE);
          }

          // The underscore check keeps xdebug.log_level from overwriting the log path.
          if (s.startsWith(LOG) && !s.startsWith(LOG + "_")) {
            log = getValueSubstring(s, LOG);
          }

          if (s.startsWith(START_WITH_REQUEST)) {
            startWithRequest = getValueSubstring(s, START_WITH_REQUEST);
          }

          if (s.startsWith(START_UPON_ERROR)) {
            startUponError = getValueSubstring(s, START_UPON_ERROR);
          }

          if (s.startsWith(DISCOVER_CLIENT_HOST)) {
            discoverClientHost = !OFF.equals(getValueSubstring(s, DISCOVER_CLIENT_HOST));
          }

          if (s.startsWith(CLIENT_DISCOVERY_HEADER)) {
            clientDiscoveryHeader = getValueSubstring(s, CLIENT_DISCOVERY_HEADER);
          }

          if (s.startsWith(CLOUD_ID)) {
            String substring = getValueSubstring(s, CLOUD_ID);
            if (!NO_VALUE.equals(substring)) {
              cloudUserId = substring;
            }
          }

        }
        else {
          if (s.startsWith(REMOTE_HANDLER)) {
            protocol = getValueSubstring(s, REMOTE_HANDLER);
          }

          if (s.startsWith(REMOTE_ENABLE)) {
            isRemoteEnabled = !OFF.equals(getValueSubstring(s, REMOTE_ENABLE));
          }

          if (s.startsWith(REMOTE_AUTOSTART)) {
            autostartEnabled = !OFF.equals(getValueSubstring(s, REMOTE_AUTOSTART));
          }

          if (s.startsWith(REMOTE_HOST)) {
            host = getValueSubstring(s, REMOTE_HOST);
          }

          if (s.startsWith(REMOTE_PORT)) {
            port = getValueSubstring(s, REMOTE_PORT);
          }

          if (s.startsWith(REMOTE_MODE)) {
            mode = getValueSubstring(s, REMOTE_MODE);
          }

          // The same guard keeps xdebug.remote_log_level from overwriting the remote log path.
          if (s.startsWith(REMOTE_LOG) && !s.startsWith(REMOTE_LOG + "_")) {
            log = getValueSubstring(s, REMOTE_LOG);
          }
        }
      }

      //Getting additional ini files (if they exist)
      if (s.startsWith(ADDITIONAL_INI_FILES_PARSED)) {
        // The first line holds the key and possibly the first paths. A trailing comma is trimmed
        // before splitting, so it leaves no empty entry.
        additionalFilesParsing = true;
        additionalPhpIni.addAll(
          StringUtil.split(StringUtil.trimTrailing(getValueSubstring(s, ADDITIONAL_INI_FILES_PARSED), ','), ","));
      }
      else {
        if (additionalFilesParsing) {
          //Example: /usr/local/php/7.4.0/conf.d/xdebug.ini,
          if (StringUtil.isEmptyOrSpaces(s) || s.startsWith("PHP API")) {
            // A blank line or the "PHP API" line ends the list of continuation paths.
            additionalFilesParsing = false;
          }
          else {
            // Each continuation line is taken as one path, with its trailing comma removed.
            additionalPhpIni.add(StringUtil.trimTrailing(s, ','));
          }
        }
      }
    }

    PhpDebugConfiguration configuration =
      getConfiguration(xDebugVersion, isLoadedByZendExtension, protocol, log, host, port,
                          mode, startWithRequest, startUponError, isConnectBack, discoverClientHost, isRemoteEnabled, autostartEnabled, clientDiscoveryHeader, cloudUserId, project);

    return new UserPhpInfo(config, additionalPhpIni, xDebugVersion, configuration);
  }

  /**
   * Returns "" when the key is absent, or when the rest of the line has neither "=>" nor
   * whitespace. For example, " => trigger => yes" after the key has its last "=>" at index 12, and
   * skipping that arrow and one space leaves "yes". In the tab layout, whitespace without any tab
   * also gives "".
   */
  private static @NotNull String getValueSubstring(String line, String key) {
    line = StringUtil.substringAfter(line, key);
    if (line != null) {
      if (line.contains("=>")) { // phpinfo default INI format
        // e.g.: xdebug.start_with_request => trigger => yes
        return line.substring(line.lastIndexOf("=>") + 3);
      }
      else if (StringUtil.containsWhitespaces(line)) { // tab-separated format: value after the last tab
        return Objects.requireNonNullElse(StringUtil.substringAfterLast(line, "\t"), "");
      }
    }
    return "";
  }
}
