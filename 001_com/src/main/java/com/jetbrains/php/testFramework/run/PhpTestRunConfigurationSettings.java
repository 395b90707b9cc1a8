/*
 * Holds a test run configuration's settings as two parts: command-line settings and test-runner
 * settings. Working directory and env-file paths are not stored separately; their getters and
 * setters pass straight through to the command-line settings. Equality and hashing cover both
 * parts.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpRunConfigurationSettings;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestRunConfigurationSettings implements PhpRunConfigurationSettings {

  private @NotNull PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();
  /**
   * Runs during field initialization, before any subclass constructor body, so an override of
   * createDefault must not rely on subclass fields.
   */
  private @NotNull PhpTestRunnerSettings myRunnerSettings = createDefault();

  protected @NotNull PhpTestRunnerSettings createDefault() {
    return new PhpTestRunnerSettings();
  }

  /**
   * With surroundWithTag false, the serializer writes this object's properties without a wrapping
   * property tag.
   */
  @Property(surroundWithTag = false)
  public @NotNull PhpCommandLineSettings getCommandLineSettings() {
    return myCommandLineSettings;
  }

  public void setCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) {
    myCommandLineSettings = commandLineSettings;
  }

  @Property(surroundWithTag = false)
  public @NotNull PhpTestRunnerSettings getRunnerSettings() {
    return myRunnerSettings;
  }

  public void setRunnerSettings(@NotNull PhpTestRunnerSettings runnerSettings) {
    myRunnerSettings = runnerSettings;
  }

  @Override
  public @Nullable String getWorkingDirectory() {
    return myCommandLineSettings.getWorkingDirectory();
  }

  /**
   * Transient keeps the working directory from being serialized as its own property, since its
   * value already lives inside the command-line settings.
   */
  @Transient
  @Override
  public void setWorkingDirectory(@Nullable String workingDirectory) {
    myCommandLineSettings.setWorkingDirectory(workingDirectory);
  }

  @Override
  public @NotNull List<String> getEnvFilePaths() {
    return myCommandLineSettings.getEnvFiles();
  }

  @Override
  public void setEnvFilePaths(@NotNull List<String> strings) {
    myCommandLineSettings.setEnvFiles(strings);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Uses getClass rather than instanceof, so an instance of a subclass never equals an instance
    // of this base class.
    if (o == null || getClass() != o.getClass()) return false;
    final PhpTestRunConfigurationSettings that = (PhpTestRunConfigurationSettings)o;
    return Objects.equals(myCommandLineSettings, that.myCommandLineSettings) &&
           Objects.equals(myRunnerSettings, that.myRunnerSettings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myCommandLineSettings, myRunnerSettings);
  }
}
