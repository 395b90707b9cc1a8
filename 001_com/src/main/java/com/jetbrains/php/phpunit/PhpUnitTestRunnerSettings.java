/*
 * Holds the settings of a PHPUnit test run and serializes them as a "TestRunner" XML tag, with
 * each getter's annotation naming its attribute and the test patterns written as a collection. The
 * scope selects the kind of target: directory, method, class, XML configuration or pattern. The
 * path and name fields for every scope are kept whatever the current scope is. Each String setter
 * passes its value through StringUtil.nullize, so an empty string is stored as null and a stored
 * string value is either null or non-empty. clone rebuilds a fresh instance by copying each
 * property through its setter.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.phpunit.coverage.PhpUnitCoverageEngine;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("TestRunner")
public class PhpUnitTestRunnerSettings implements Cloneable {
  /**
   * The chosen constant is written to the "scope" attribute by name, so renaming a constant
   * changes what saved settings read back as.
   */
  public enum Scope {
    Directory, Method, Class, XML, Pattern
  }

  /**
   * New settings default to directory scope until setScope is called.
   */
  private @NotNull Scope myScope = Scope.Directory;
  private @Nullable String myDirectoryPath;
  private @Nullable String myFilePath;
  private @Nullable String myClassName;
  private @Nullable String myMethodName;
  /**
   * Each boolean flag is stored apart from its path, so clearing a flag keeps the path it enables.
   */
  private boolean myUseAlternativeConfigurationFile = false;
  private @Nullable String myConfigurationFilePath;
  private boolean myUseAlternativeBootstrapFile = false;
  private @Nullable String myBootstrapFilePath;
  private boolean myUseParaTest = false;
  private @Nullable String myParaTestPath;
  private @Nullable String myTestRunnerOptions;
  /**
   * Defaults to XDEBUG when no coverage engine has been set.
   */
  private @NotNull PhpUnitCoverageEngine.CoverageEngine myCoverageEngine = PhpUnitCoverageEngine.CoverageEngine.XDEBUG;
  /**
   * Never null: setTestPatterns swaps a null argument for a new empty list.
   */
  private @NotNull List<PhpUnitTestPattern> myTestPatterns = new SmartList<>();

  @Attribute("scope")
  public @NotNull Scope getScope() {
    return myScope;
  }

  public void setScope(@NotNull Scope scope) {
    myScope = scope;
  }

  @Attribute("directory")
  public @Nullable @NlsSafe String getDirectoryPath() {
    return myDirectoryPath;
  }

  public void setDirectoryPath(@Nullable String directoryPath) {
    // nullize stores "" as null, so getDirectoryPath returns either null or a non-empty string;
    // the other String setters behave the same way.
    myDirectoryPath = StringUtil.nullize(directoryPath);
  }

  @Attribute("file")
  public @Nullable @NlsSafe String getFilePath() {
    return myFilePath;
  }

  public void setFilePath(@Nullable String filePath) {
    myFilePath = StringUtil.nullize(filePath);
  }

  @Attribute("class")
  public @Nullable String getClassName() {
    return myClassName;
  }

  public void setClassName(@Nullable String className) {
    myClassName = StringUtil.nullize(className);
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

  @Attribute("use_alternative_bootstrap_file")
  public boolean isUseAlternativeBootstrapFile() {
    return myUseAlternativeBootstrapFile;
  }

  public void setUseAlternativeBootstrapFile(boolean useAlternativeBootstrapFile) {
    myUseAlternativeBootstrapFile = useAlternativeBootstrapFile;
  }

  @Attribute("bootstrap_file")
  public @Nullable @NlsSafe String getBootstrapFilePath() {
    return myBootstrapFilePath;
  }

  public void setBootstrapFilePath(@Nullable String bootstrapFilePath) {
    myBootstrapFilePath = StringUtil.nullize(bootstrapFilePath);
  }

  @Attribute("paratest_binary_path")
  public @Nullable @NlsSafe String getParaTestPath() {
    return myParaTestPath;
  }

  public void setParaTestPath(@Nullable String paraTestPath) {
    // The ParaTest path is kept even while use_paratest is false.
    myParaTestPath = StringUtil.nullize(paraTestPath);
  }

  @Attribute("use_paratest")
  public boolean isUseParaTest() {
    return myUseParaTest;
  }

  public void setUseParaTest(boolean useParaTest) {
    myUseParaTest = useParaTest;
  }

  @Attribute("options")
  public @Nullable String getTestRunnerOptions() {
    return myTestRunnerOptions;
  }

  public void setTestRunnerOptions(@Nullable String testRunnerOptions) {
    // The options are kept as one raw string, not split into arguments.
    myTestRunnerOptions = StringUtil.nullize(testRunnerOptions);
  }

  @Attribute("coverage_engine")
  public @NotNull PhpUnitCoverageEngine.CoverageEngine getCoverageEngine() {
    return myCoverageEngine;
  }

  public void setCoverageEngine(@NotNull PhpUnitCoverageEngine.CoverageEngine coverageEngine) {
    myCoverageEngine = coverageEngine;
  }

  @XCollection(propertyElementName = "test_patterns", elementTypes = PhpUnitTestPattern.class)
  public @NotNull List<PhpUnitTestPattern> getTestPatterns() {
    return myTestPatterns;
  }

  public void setTestPatterns(@Nullable List<PhpUnitTestPattern> testPatterns) {
    // A non-null list is stored as given rather than copied, so later changes the caller makes to
    // it show up here.
    myTestPatterns = testPatterns != null ? testPatterns : new SmartList<>();
  }

  @Override
  public PhpUnitTestRunnerSettings clone() {
    // The copy is built with the constructor and setters instead of super.clone. Values that are
    // already normalized pass through nullize unchanged, so any new field needs its own line here
    // or it reverts to the default in the clone.
    PhpUnitTestRunnerSettings result = new PhpUnitTestRunnerSettings();
    result.setScope(getScope());
    result.setDirectoryPath(getDirectoryPath());
    result.setFilePath(getFilePath());
    result.setClassName(getClassName());
    result.setMethodName(getMethodName());
    result.setUseAlternativeConfigurationFile(isUseAlternativeConfigurationFile());
    result.setConfigurationFilePath(getConfigurationFilePath());
    result.setUseAlternativeBootstrapFile(isUseAlternativeBootstrapFile());
    result.setBootstrapFilePath(getBootstrapFilePath());
    result.setParaTestPath(getParaTestPath());
    result.setUseParaTest(isUseParaTest());
    result.setTestRunnerOptions(getTestRunnerOptions());
    // The pattern list object itself is handed over, so the clone and this instance share one
    // list.
    result.setTestPatterns(getTestPatterns());
    result.setCoverageEngine(getCoverageEngine());
    return result;
  }
}
