/*
 * Holds the per-project PHP_CodeSniffer run options as a persistent component stored in the
 * project's php.xml. These cover ignoring warnings, the coding standard or custom ruleset, the
 * reported severity, showing sniff names, installed paths and file extensions. The platform
 * serializes the object itself through getState and copies loaded values back through loadState,
 * so the fields with getter/setter pairs are what gets persisted. getWarningLevel turns the stored
 * severity name into a HighlightDisplayLevel, falling back to WARNING.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolsOptionsConfiguration;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PHPCodeSnifferOptionsConfiguration",
  storages = @Storage(value = "php.xml"))
public class PhpCSOptionsConfiguration extends QualityToolsOptionsConfiguration implements PersistentStateComponent<PhpCSOptionsConfiguration> {
  private boolean ignoreWarnings = false;
  /**
   * Defaults to PSR2 but is nullable, so readers must handle an unset standard.
   */
  private @NlsSafe @Nullable String codingStandard = "PSR2";
  private String customRuleset = "";
  /**
   * Kept as a severity name rather than an object so it serializes as plain text. It is resolved
   * through the severity registrar only in getWarningLevel.
   */
  private String highlightLevel = HighlightSeverity.WEAK_WARNING.myName;
  private boolean showSniffs = false;
  private boolean useInstalledPaths = false;
  private @NlsSafe String installedPaths = "";
  /**
   * Comma-separated extensions written without leading dots.
   */
  private String extensions = "php,js,css,inc";

  public PhpCSOptionsConfiguration() {}

  public boolean isIgnoreWarnings() {
    return ignoreWarnings;
  }

  public void setIgnoreWarnings(boolean ignoreWarnings) {
    this.ignoreWarnings = ignoreWarnings;
  }

  public @Nls @Nullable String getCodingStandard() {
    return codingStandard;
  }

  public void setCodingStandard(@Nullable String value) {
    this.codingStandard = value;
  }

  public String getCustomRuleset() {
    return customRuleset;
  }

  public void setCustomRuleset(final String customRuleset) {
    this.customRuleset = customRuleset;
  }


  public String getHighlightLevel() {
    return highlightLevel;
  }

  public void setHighlightLevel(String highlightLevel) {
    this.highlightLevel = highlightLevel;
  }


  public boolean isShowSniffs() {
    return showSniffs;
  }

  public void setShowSniffs(final boolean showSniffs) {
    this.showSniffs = showSniffs;
  }

  public boolean isUseInstalledPaths() {
    return useInstalledPaths;
  }

  public void setUseInstalledPaths(final boolean useInstalledPaths) {
    this.useInstalledPaths = useInstalledPaths;
  }

  public String getInstalledPaths() {
    return installedPaths;
  }

  public void setInstalledPaths(final String installedPaths) {
    this.installedPaths = installedPaths;
  }


  public String getExtensions() {
    return extensions;
  }

  public void setExtensions(final String value) {
    this.extensions = value;
  }

  public static PhpCSOptionsConfiguration getInstance(Project project) {
    return project.getService(PhpCSOptionsConfiguration.class);
  }

  @Override
  public @Nullable PhpCSOptionsConfiguration getState() {
    // Returning this instance makes the serializer read the live field values directly.
    return this;
  }

  @Override
  public void loadState(final @NotNull PhpCSOptionsConfiguration state) {
    // copyBean overwrites this object's fields with the loaded ones. The service instance that
    // callers already hold therefore stays the same.
    XmlSerializerUtil.copyBean(state, this);
  }

  /**
   * Example: the default weak-warning name resolves to its registered severity and that severity's
   * display level. An unknown name, or a severity with no display level, falls through to WARNING.
   */
  HighlightDisplayLevel getWarningLevel() {
    final HighlightSeverity severity = InspectionProfileManager.getInstance().getSeverityRegistrar().getSeverity(highlightLevel);
    if (severity != null) {
      HighlightDisplayLevel level = HighlightDisplayLevel.find(severity);
      if (level != null) {
        return level;
      }
    }
    return HighlightDisplayLevel.WARNING;
  }
}
