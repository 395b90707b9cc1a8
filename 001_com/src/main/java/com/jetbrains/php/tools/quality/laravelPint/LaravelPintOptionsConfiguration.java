/*
 * Project-level Pint options, stored in php.xml: the preset, the path to a pint.json file and
 * whether only uncommitted files are reformatted. LaravelPintComposerConfig fills these from the
 * project's pint.json or Composer scripts. getState hands the instance itself to the platform for
 * saving, and loadState copies saved values back into it.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.tools.quality.QualityToolsOptionsConfiguration;
import com.jetbrains.php.util.PhpConfigurationUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "LaravelPintOptionsConfiguration",
        storages = @Storage("php.xml"))
public class LaravelPintOptionsConfiguration extends QualityToolsOptionsConfiguration
        implements PersistentStateComponent<LaravelPintOptionsConfiguration> {
  /**
   * Defaults to the laravel preset, one of the names accepted from a Composer --preset option.
   */
  private String myRuleset = "laravel";

  /**
   * The raw field is not serialised. The public getter and setter convert the path through
   * PhpConfigurationUtil.
   */
  @Transient
  private String myPintJsonPath = "";

  /**
   * Set to true by a --dirty option in a Composer script.
   */
  private boolean myReformatOnlyUncommittedFiles = false;

  public String getRuleset() {
    return myRuleset;
  }

  public void setRuleset(String ruleset) {
    myRuleset = ruleset;
  }

  public @Nullable String getPintJsonPath() {
    return PhpConfigurationUtil.serializePath(myPintJsonPath);
  }

  public void setPintJsonPath(@Nullable String pintJsonPath) {
    myPintJsonPath = PhpConfigurationUtil.deserializePath(pintJsonPath);
  }

  public boolean isReformatOnlyUncommittedFiles() {
    return myReformatOnlyUncommittedFiles;
  }

  public void setReformatOnlyUncommittedFiles(boolean reformatUncommittedFiles) {
    myReformatOnlyUncommittedFiles = reformatUncommittedFiles;
  }

  /**
   * Persisted state is this same object; loadState copies saved bean values into it with
   * XmlSerializerUtil.copyBean.
   */
  @Override
  public @Nullable LaravelPintOptionsConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull LaravelPintOptionsConfiguration state) {
    XmlSerializerUtil.copyBean(state, this);
  }

  /**
   * One instance per project, obtained from the project's service container.
   */
  public static LaravelPintOptionsConfiguration getInstance(Project project) {
    return project.getService(LaravelPintOptionsConfiguration.class);
  }
}
