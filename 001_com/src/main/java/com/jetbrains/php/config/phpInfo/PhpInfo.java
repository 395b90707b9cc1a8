/*
 * Describes one PHP interpreter: its version, path separator, debuggers, loaded extensions,
 * include path, ini files, CLI and CGI paths, remote host, warning text and binary type. The
 * annotations on the getters map it to and from a "phpinfo" XML element, and the no-argument
 * constructor with setters serves that reading. The full constructor fills it from gathered
 * values, keeping only include_path from the options map. Several getters derive values instead of
 * returning fields as stored, and equals and hashCode compare those derived values.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("phpinfo")
public class PhpInfo {

  /**
   * Used when an instance is built by the no-argument constructor and no version is set
   * afterwards.
   */
  private static final String DEFAULT_PHP_VERSION = "5.6.0";
  /**
   * Default separator that getIncludePath uses to split the include path.
   */
  private static final String DEFAULT_PATH_SEPARATOR = ";";

  public static final String INCLUDE_PATH_OPTIONS_KEY = "include_path";

  @NotNull
  private String myVersion = DEFAULT_PHP_VERSION;
  @NotNull
  private String myPathSeparator = DEFAULT_PATH_SEPARATOR;
  @NotNull
  private List<PhpDebuggerInfo> myDebuggers = new SmartList<>();
  @Nullable
  @NlsContexts.Label
  private String myWarning = null;
  @NotNull
  private Set<String> myLoadedExtensions = new HashSet<>();
  /**
   * Raw include path string; it is the only configuration option this class keeps.
   */
  @Nullable
  private String myIncludePath;
  @Nullable
  private String myRemoteHost = null;
  @NotNull
  private String myConfigurationFile = "";
  @NotNull
  private String myAdditionalPhpIni = "";
  @NotNull
  private String myCliPath = "";
  @Nullable
  private String myCgiPath;

  @Nullable
  private PhpBinaryType myBinaryType = PhpBinaryType.PHP;

  public PhpInfo() {
  }

  public PhpInfo(@NotNull String version,
                 @NotNull String pathSeparator,
                 @NotNull List<? extends PhpDebuggerInfo> debuggers,
                 @NotNull Set<String> extensions,
                 @NotNull Map<String, String> configurationOptions,
                 @Nullable String configurationFile,
                 @Nullable String additionalPhpIni,
                 @Nullable String phpCli,
                 @Nullable String phpCgi,
                 @Nullable String remoteHost,
                 @NlsContexts.Label @Nullable String warning,
                 @Nullable PhpBinaryType type) {
    myVersion = version;
    myPathSeparator = pathSeparator;
    // Debuggers are copied into this object's own list, while the extensions set below is stored
    // as the passed reference.
    myDebuggers.addAll(debuggers);
    myRemoteHost = remoteHost;
    myLoadedExtensions = extensions;
    // Null ini and CLI paths become empty strings so these non-null fields hold; the CGI path
    // stays nullable.
    myConfigurationFile = StringUtil.notNullize(configurationFile);
    myAdditionalPhpIni = StringUtil.notNullize(additionalPhpIni);
    myCliPath = StringUtil.notNullize(phpCli);
    myCgiPath = phpCgi;
    // Every other key of the options map is dropped; a missing include_path leaves the field null.
    myIncludePath = configurationOptions.get(INCLUDE_PATH_OPTIONS_KEY);
    myWarning = warning;
    myBinaryType = type;
  }

  @NlsSafe
  @NotNull
  @Attribute("version")
  public String getVersion() {
    return myVersion;
  }

  public void setVersion(@NotNull @NlsSafe String version) {
    myVersion = version;
  }

  @NotNull
  @Transient
  public String getShortVersion() {
    String version = getVersion();
    // Cuts at the first dash, e.g. "7.4.3-1ubuntu" gives "7.4.3"; a version without a dash is
    // returned whole.
    int dashIndex = version.indexOf("-");
    return dashIndex < 0 ? version : version.substring(0, dashIndex);
  }

  @Attribute("path_separator")
  @NotNull
  public String getPathSeparator() {
    return myPathSeparator;
  }

  public void setPathSeparator(@NotNull String pathSeparator) {
    myPathSeparator = pathSeparator;
  }

  @NotNull
  @Tag("configuration_file")
  public String getConfigurationFile() {
    return myConfigurationFile;
  }

  public void setConfigurationFile(@NotNull String configurationFile) {
    myConfigurationFile = configurationFile;
  }

  @NlsSafe
  @NotNull
  @Tag("additional_php_ini")
  public String getAdditionalPhpIni() {
    return myAdditionalPhpIni;
  }

  public void setAdditionalPhpIni(@NotNull String additionalPhpIni) {
    myAdditionalPhpIni = additionalPhpIni;
  }

  @Nullable
  @Attribute("php_cgi")
  public String getCgiPath() {
    return myCgiPath;
  }

  public void setCgiPath(@Nullable String cgiPath) {
    myCgiPath = cgiPath;
  }

  @NotNull
  @Attribute("php_cli")
  public String getCliPath() {
    return myCliPath;
  }

  public void setCliPath(@NotNull String cliPath) {
    myCliPath = cliPath;
  }

  @NotNull
  @XCollection(propertyElementName = "debuggers", elementName = "debuggers")
  public List<PhpDebuggerInfo> getDebuggers() {
    return myDebuggers;
  }

  public void setDebuggers(@NotNull List<PhpDebuggerInfo> debuggers) {
    myDebuggers = debuggers;
  }

  @XCollection(propertyElementName = "loaded_extensions", elementName = "extension", valueAttributeName = "name")
  @NotNull
  public Set<String> getLoadedExtensions() {
    return myLoadedExtensions;
  }

  public void setLoadedExtensions(@NotNull Set<String> loadedExtensions) {
    myLoadedExtensions = loadedExtensions;
  }

  @NotNull
  @Tag("configuration_options")
  @MapAnnotation(entryTagName = "configuration_option", keyAttributeName = "name", surroundWithTag = false, surroundKeyWithTag = false,
    surroundValueWithTag = false)
  @Deprecated
  public Map<String, String> getConfigurationOptions() {
    // Rebuilds a one-entry map from the include path for XML writing; with no include path the map
    // is empty.
    return myIncludePath == null
           ? Collections.emptyMap()
           : Collections.singletonMap(INCLUDE_PATH_OPTIONS_KEY, myIncludePath);
  }

  @Deprecated
  public void setConfigurationOptions(@Nullable Map<String, String> configurationOptions) {
    // Reading the map back keeps only include_path; a null map clears the include path.
    myIncludePath = configurationOptions != null
                    ? configurationOptions.get(INCLUDE_PATH_OPTIONS_KEY)
                    : null;
  }

  @Nullable
  @Attribute("remote_host")
  public String getRemoteHost() {
    // Only the first space-separated token is returned, e.g. "host extra" gives "host"; null or
    // empty values are returned unchanged, and so is the stored value if splitting yields no
    // parts.
    if (StringUtil.isNotEmpty(myRemoteHost)) {
      List<String> parts = StringUtil.split(myRemoteHost, " ");
      return parts.isEmpty() ? myRemoteHost : parts.get(0);
    }
    return myRemoteHost;
  }

  public void setRemoteHost(@NotNull String remoteHost) {
    myRemoteHost = remoteHost;
  }

  @NlsContexts.Label
  @Nullable
  @Attribute("warning")
  public String getWarning() {
    return myWarning;
  }

  public void setWarning(@Nullable @NlsContexts.Label String warning) {
    myWarning = warning;
  }

  /**
   * The XML attribute annotation sits on the setter here, not on the getter as for the other
   * properties.
   */
  @Attribute("binary_type")
  public void setBinaryType(@Nullable PhpBinaryType binaryType) {
    myBinaryType = binaryType;
  }

  @Nullable
  public PhpBinaryType getBinaryType() {
    return myBinaryType;
  }

  @NotNull
  @Transient
  public List<String> getIncludePath() {
    // Splits with the current separator, e.g. ".;/usr/share/php" with ";" gives "." and
    // "/usr/share/php", so changing the separator changes the result.
    return myIncludePath != null
           ? StringUtil.split(myIncludePath, getPathSeparator())
           : Collections.emptyList();
  }

  @NotNull
  public String toPresentableString() {
    // Builds "PHP " plus the version, then " with " and each debugger's toString joined by ", "
    // when any debuggers exist.
    final StringBuilder builder = new StringBuilder("PHP ").append(myVersion);
    if (!myDebuggers.isEmpty()) {
      builder.append(" with ");
      for (int i = 0; i < myDebuggers.size(); i++) {
        if (i > 0) {
          builder.append(", ");
        }
        builder.append(myDebuggers.get(i).toString());
      }
    }
    return builder.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PhpInfo phpInfo = (PhpInfo)o;
    // Compares through the getters, so include paths are compared as split lists and remote hosts
    // only by their first token; two objects whose stored hosts differ after the first space are
    // equal.
    return getVersion().equals(phpInfo.getVersion()) &&
           getPathSeparator().equals(phpInfo.getPathSeparator()) &&
           getDebuggers().equals(phpInfo.getDebuggers()) &&
           Objects.equals(getWarning(), phpInfo.getWarning()) &&
           getLoadedExtensions().equals(phpInfo.getLoadedExtensions()) &&
           Objects.equals(getIncludePath(), phpInfo.getIncludePath()) &&
           Objects.equals(getRemoteHost(), phpInfo.getRemoteHost()) &&
           getConfigurationFile().equals(phpInfo.getConfigurationFile()) &&
           getAdditionalPhpIni().equals(phpInfo.getAdditionalPhpIni()) &&
           getCliPath().equals(phpInfo.getCliPath()) &&
           Objects.equals(getCgiPath(), phpInfo.getCgiPath()) &&
           getBinaryType() == phpInfo.getBinaryType();
  }

  @Override
  public int hashCode() {
    // Hashes the same getter values that equals compares, which keeps equal objects at equal hash
    // codes.
    return Objects.hash(getVersion(),
                        getPathSeparator(),
                        getDebuggers(),
                        getWarning(),
                        getLoadedExtensions(),
                        getIncludePath(),
                        getRemoteHost(),
                        getConfigurationFile(),
                        getAdditionalPhpIni(),
                        getCliPath(),
                        getCgiPath(),
                        getBinaryType());
  }
}
