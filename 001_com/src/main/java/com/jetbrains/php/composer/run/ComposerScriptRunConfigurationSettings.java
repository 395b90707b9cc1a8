package com.jetbrains.php.composer.run;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.jetbrains.php.run.PhpRunConfigurationSettings;

import org.jetbrains.annotations.Nullable;

/**
 * Persisted fields of a Composer script run configuration: the composer.json whose script runs, the script's name and the
 * options handed on to it. Composer runs in the folder of the composer.json, so there is no working directory of its own.
 */
public class ComposerScriptRunConfigurationSettings implements PhpRunConfigurationSettings {
  /**
   * The three stored fields are never empty strings: each setter turns "" into null.
   */
  private String myPathToComposerJson;
  private String myScript;
  private String myCommandLineParameters;

  /**
   * The attribute names "path", "script" and "parameters" are the stored form, so renaming one
   * stops older configurations from loading.
   */
  @Attribute("path")
  public @Nullable String getPathToComposerJson() {
    return myPathToComposerJson;
  }

  public void setPathToComposerJson(@Nullable String pathToComposerJson) {
    // An empty field is stored as absent rather than as "".
    myPathToComposerJson = StringUtil.nullize(pathToComposerJson);
  }

  @Attribute("script")
  public @Nullable String getScript() {
    return myScript;
  }

  public void setScript(@Nullable String script) {
    myScript = StringUtil.nullize(script);
  }

  @Attribute("parameters")
  public @Nullable String getCommandLineParameters() {
    return myCommandLineParameters;
  }

  public void setCommandLineParameters(@Nullable String commandLineParameters) {
    myCommandLineParameters = StringUtil.nullize(commandLineParameters);
  }

  /**
   * Always null: the script runs in the folder of the composer.json.
   */
  @Override
  public @Nullable String getWorkingDirectory() {
    return null;
  }

  /**
   * Deliberately ignored, so that getWorkingDirectory() stays null.
   */
  @Override
  public void setWorkingDirectory(@Nullable String workingDirectory) {
  }
}
