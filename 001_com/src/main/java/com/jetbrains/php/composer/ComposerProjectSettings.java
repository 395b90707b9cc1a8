/*
 * Immutable holder for the choices made when creating a project through Composer, read back
 * through plain getters. The five-argument constructor leaves the additional package null and
 * turns Git initialisation off.
 */
package com.jetbrains.php.composer;

import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.jetbrains.php.composer.execution.ComposerExecution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerProjectSettings {
  private final boolean myDownload;
  private final ComposerPackage myComposerPackage;
  private final String myVersion;
  private final String myOptions;
  private final @NotNull ComposerExecution myExecution;
  private final @Nullable String myAdditionalPackage;
  private final boolean myInitGit;

  /**
   * Delegates to the full constructor with no additional package and initGit set to false.
   */
  public ComposerProjectSettings(boolean download, ComposerPackage composerPackage, @Nullable String version, String options,
                                 @NotNull ComposerExecution execution) {
    this(download, composerPackage, version, options, execution, null, false);
  }

  public ComposerProjectSettings(boolean download,
                                 ComposerPackage composerPackage,
                                 @Nullable String version,
                                 String options,
                                 @NotNull ComposerExecution execution,
                                 @Nullable String additionalPackage,
                                 boolean initGit) {
    myDownload = download;
    myComposerPackage = composerPackage;
    // Version may be null, since both constructors accept a null value here.
    myVersion = version;
    myOptions = options;
    myExecution = execution;
    // Null when no extra package was chosen; getAdditionalPackage returns it as is.
    myAdditionalPackage = additionalPackage;
    myInitGit = initGit;
  }

  public boolean isDownload() {
    return myDownload;
  }

  public ComposerPackage getPackage() {
    return myComposerPackage;
  }

  public String getVersion() {
    return myVersion;
  }

  public String getOptions() {
    return myOptions;
  }

  public @NotNull ComposerExecution getExecution() {
    return myExecution;
  }

  public @Nullable String getAdditionalPackage() {
    return myAdditionalPackage;
  }

  public boolean isInitGit() {
    return myInitGit;
  }
}
