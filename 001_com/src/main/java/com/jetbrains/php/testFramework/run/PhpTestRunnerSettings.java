/*
 * Holds the settings of one test run and serializes them through the annotated getter and setter
 * pairs. Each string setter passes its value through StringUtil.nullize, so an empty string is
 * stored as null; a string of spaces is stored unchanged. The eight fields are independent:
 * nothing here checks that the field a scope needs is filled in. equals and hashCode both cover
 * all eight fields.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a test framework's run configuration runs: the scope (a type of tests, a folder, a file, one test method, or
 * what a configuration file names) with the path, method or type it needs, an alternative configuration file and the
 * runner's own options. Serialized as a "TestRunner" element; empty strings are kept as null.
 */
@Tag("TestRunner")
public class PhpTestRunnerSettings {
  /**
   * Which kind of target the run uses; the settings keep every path, method and type field
   * whatever the scope.
   */
  public enum Scope {
    Type, Directory, File, Method, ConfigurationFile
  }

  /**
   * New settings start with the Directory scope; no other field has a non-default starting value.
   */
  private @NotNull Scope myScope = Scope.Directory;
  private @Nullable String mySelectedType;
  private @Nullable String myDirectoryPath;
  private @Nullable String myFilePath;
  private @Nullable String myMethodName;
  /**
   * Starts false, so the alternative configuration file is ignored until it is switched on.
   */
  private boolean myUseAlternativeConfigurationFile;
  private @Nullable String myConfigurationFilePath;
  private @Nullable String myTestRunnerOptions;

  /**
   * The attribute annotation sits on the getter, so the XML serializer reads and writes the value
   * through this getter and setter pair.
   */
  @Attribute("scope")
  public @NotNull Scope getScope() {
    return myScope;
  }

  public void setScope(@NotNull Scope scope) {
    myScope = scope;
  }

  @Attribute("type")
  public @Nullable @NlsSafe String getSelectedType() {
    return mySelectedType;
  }

  public void setSelectedType(@Nullable String selectedType) {
    // Because of nullize, setSelectedType("") and never calling the setter leave equal objects:
    // both hold null.
    mySelectedType = StringUtil.nullize(selectedType);
  }

  @Attribute("directory")
  public @Nullable @NlsSafe String getDirectoryPath() {
    return myDirectoryPath;
  }

  public void setDirectoryPath(@Nullable String directoryPath) {
    myDirectoryPath = StringUtil.nullize(directoryPath);
  }

  @Attribute("file")
  public @Nullable @NlsSafe String getFilePath() {
    return myFilePath;
  }

  public void setFilePath(@Nullable String filePath) {
    myFilePath = StringUtil.nullize(filePath);
  }

  @Attribute("method")
  public @Nullable @NlsSafe String getMethodName() {
    return myMethodName;
  }

  public void setMethodName(@Nullable String methodName) {
    myMethodName = StringUtil.nullize(methodName);
  }

  @Attribute("use_alternative_configuration_file")
  public boolean isUseAlternativeConfigurationFile() {
    return myUseAlternativeConfigurationFile;
  }

  public void setUseAlternativeConfigurationFile(boolean useAlternativeConfigurationFile) {
    myUseAlternativeConfigurationFile = useAlternativeConfigurationFile;
  }

  @Attribute("configuration_file")
  public @Nullable @NlsSafe String getConfigurationFilePath() {
    return myConfigurationFilePath;
  }

  public void setConfigurationFilePath(@Nullable String configurationFilePath) {
    myConfigurationFilePath = StringUtil.nullize(configurationFilePath);
  }

  /**
   * The options string is stored as one value; it is not split or parsed here.
   */
  @Attribute("options")
  public @Nullable String getTestRunnerOptions() {
    return myTestRunnerOptions;
  }

  public void setTestRunnerOptions(@Nullable String testRunnerOptions) {
    myTestRunnerOptions = StringUtil.nullize(testRunnerOptions);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // getClass rather than instanceof, so an instance of a subclass never equals a plain
    // PhpTestRunnerSettings, even with the same values.
    if (o == null || getClass() != o.getClass()) return false;
    final PhpTestRunnerSettings that = (PhpTestRunnerSettings)o;
    return myScope == that.myScope &&
           myUseAlternativeConfigurationFile == that.myUseAlternativeConfigurationFile &&
           Objects.equals(mySelectedType, that.mySelectedType) &&
           Objects.equals(myDirectoryPath, that.myDirectoryPath) &&
           Objects.equals(myFilePath, that.myFilePath) &&
           Objects.equals(myMethodName, that.myMethodName) &&
           Objects.equals(myConfigurationFilePath, that.myConfigurationFilePath) &&
           Objects.equals(myTestRunnerOptions, that.myTestRunnerOptions);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, so equal settings give equal hashes.
    return Objects.hash(myScope, mySelectedType, myDirectoryPath, myFilePath, myMethodName, myUseAlternativeConfigurationFile,
                        myConfigurationFilePath, myTestRunnerOptions);
  }
}
