/*
 * Holds one Pint tool configuration, made up of the executable path and a timeout. It identifies
 * itself as the local configuration with no interpreter. The path is persisted through the
 * tool_path attribute, and clone copies the state into a fresh instance.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaravelPintConfiguration extends QualityToolConfiguration {
  private String myLaravelPintPath = "";
  /**
   * Timeout in milliseconds; it defaults to 5000 until setTimeout changes it.
   */
  private int myTimeoutMs = 5000;
  /**
   * Fixed per-file message cap; it is not stored, and getMaxMessagesPerFile always returns it.
   */
  private static final int DEFAULT_MAX_MESSAGES_PER_FILE = 50;

  @Override
  public String getId() {
    return PhpBundle.message("local");
  }

  @Override
  public String getInterpreterId() {
    return null;
  }

  @Override
  public int getTimeout() {
    return myTimeoutMs;
  }

  @Override
  public void setTimeout(int timeout) {
    myTimeoutMs = timeout;
  }

  @Override
  @Transient
  public String getToolPath() {
    return myLaravelPintPath;
  }

  @Override
  public void setToolPath(String toolPath) {
    myLaravelPintPath = toolPath;
  }

  @Override
  public int getMaxMessagesPerFile() {
    return DEFAULT_MAX_MESSAGES_PER_FILE;
  }

  @Override
  public QualityToolConfiguration clone() {
    final LaravelPintConfiguration settings = new LaravelPintConfiguration();
    clone(settings);
    return settings;
  }

  /**
   * Copies the two inherited list flags, the path and the timeout into the given instance; clone()
   * applies it to a new object.
   */
  public void clone(LaravelPintConfiguration settings) {
    settings.setCreatedAsDefaultInterpreterConfiguration(isCreatedAsDefaultInterpreterConfiguration());
    settings.setDeletedFromTheList(isDeletedFromTheList());

    settings.myLaravelPintPath = myLaravelPintPath;
    settings.myTimeoutMs = myTimeoutMs;
  }

  /**
   * Persisted as the tool_path attribute, converted by the inherited serialize and deserialize
   * helpers.
   */
  @Attribute("tool_path")
  @Nullable
  public String getSerializedToolPath() {
    return serialize(myLaravelPintPath);
  }

  public void setSerializedToolPath(@Nullable String configurationFilePath) {
    myLaravelPintPath = deserialize(configurationFilePath);
  }

  /**
   * A configuration of another type sorts after this one. A configuration named with the system
   * PHP label sorts first. Otherwise presentable names are compared case-sensitively.
   */
  @Override
  public int compareTo(@NotNull QualityToolConfiguration o) {
    if (!(o instanceof LaravelPintConfiguration)) {
      return 1;
    }
    if (StringUtil.equals(getPresentableName(null), PhpBundle.message("label.system.php"))) {
      return -1;
    }
    if (StringUtil.equals(o.getPresentableName(null), PhpBundle.message("label.system.php"))) {
      return 1;
    }
    return StringUtil.compare(getPresentableName(null), o.getPresentableName(null), false);
  }
}
