/*
 * Holds a php.ini path, additional ini paths, an XDebug version and a PhpDebugConfiguration, all
 * set once in the constructor. The fields are final, but the list is kept as passed, not copied.
 */
package com.jetbrains.php.config.phpInfo;

import com.jetbrains.php.debug.validation.configuration.PhpDebugConfiguration;

import java.util.List;

public class UserPhpInfo {

  private final String myPathToPhpIni;
  private final List<String> myAdditionalPhpInis;
  private final String myXDebugVersion;
  private final PhpDebugConfiguration myConfiguration;

  /**
   * Public marker string that this class never assigns itself; callers may use it for unknown
   * values.
   */
  public static final String UNKNOWN = "UNKNOWN";

  public UserPhpInfo(String pathToPhpIni,
                     List<String> additionalPhpInis,
                     String XDebugVersion,
                     PhpDebugConfiguration configuration) {
    myPathToPhpIni = pathToPhpIni;
    myAdditionalPhpInis = additionalPhpInis;
    myXDebugVersion = XDebugVersion;
    myConfiguration = configuration;
  }

  public String getPathToPhpIni() {
    return myPathToPhpIni;
  }

  public List<String> getAdditionalPhpInis() {
    return myAdditionalPhpInis;
  }

  public String getXDebugVersion() {
    return myXDebugVersion;
  }

  public PhpDebugConfiguration getPhpDebugConfiguration() {
    return myConfiguration;
  }
}
