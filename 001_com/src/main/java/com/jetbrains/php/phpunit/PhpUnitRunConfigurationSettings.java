/*
 * Holds PHPUnit run configuration settings as two nested objects, test runner settings and
 * command-line settings, and forwards working directory and env file paths to the command-line
 * settings. The getters carry Property(surroundWithTag = false), so the XML serializer writes each
 * nested object's fields directly, without a wrapping tag. Equality, hashing and cloning all cover
 * exactly these two nested objects.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpRunConfigurationSettings;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitRunConfigurationSettings implements PhpRunConfigurationSettings, Cloneable {

  @NotNull private PhpUnitTestRunnerSettings myTestRunnerSettings = new PhpUnitTestRunnerSettings();

  @NotNull
  @Property(surroundWithTag = false)
  public PhpUnitTestRunnerSettings getTestRunnerSettings() {
    return myTestRunnerSettings;
  }

  public void setTestRunnerSettings(@NotNull PhpUnitTestRunnerSettings testRunnerSettings) {
    myTestRunnerSettings = testRunnerSettings;
  }

  @NotNull
  private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

  @NotNull
  @Property(surroundWithTag = false)
  public PhpCommandLineSettings getCommandLineSettings() {
    return myCommandLineSettings;
  }

  public void setCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) {
    myCommandLineSettings = commandLineSettings;
  }

  @Override
  @Nullable
  public String getWorkingDirectory() {
    return myCommandLineSettings.getWorkingDirectory();
  }

  /**
   * Transient keeps the serializer from writing the working directory as a separate property,
   * since it is read from and stored in the command-line settings.
   */
  @Transient
  @Override
  public void setWorkingDirectory(@Nullable String workingDirectory) {
    myCommandLineSettings.setWorkingDirectory(workingDirectory);
  }

  @NotNull
  @Override
  public List<String> getEnvFilePaths() {
    return myCommandLineSettings.getEnvFiles();
  }

  @Override
  public void setEnvFilePaths(@NotNull List<String> strings) {
    myCommandLineSettings.setEnvFiles(strings);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PhpUnitRunConfigurationSettings that = (PhpUnitRunConfigurationSettings)o;
    // Both nested types' own equals decide the result, and hashCode uses the same two fields, so
    // equal instances hash alike.
    return Objects.equals(myTestRunnerSettings, that.myTestRunnerSettings) &&
           Objects.equals(myCommandLineSettings, that.myCommandLineSettings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myTestRunnerSettings, myCommandLineSettings);
  }

  @Override
  public PhpUnitRunConfigurationSettings clone() {
    PhpUnitRunConfigurationSettings clone = new PhpUnitRunConfigurationSettings();
    // Gives the copy its own cloned nested objects instead of sharing this instance's references.
    clone.setTestRunnerSettings(getTestRunnerSettings().clone());
    clone.setCommandLineSettings(getCommandLineSettings().clone());
    String workingDirectory = getWorkingDirectory();
    // Sets the directory on the clone again only when it is non-empty; for null or an empty string
    // the clone keeps whatever its cloned command-line settings hold.
    if (StringUtil.isNotEmpty(workingDirectory)) {
      clone.setWorkingDirectory(getWorkingDirectory());
    }
    return clone;
  }

}
